/*
 * Column name constants for the SQLite tables, grouped into one nested class per table: Station,
 * CheckoutStation and ControlTicket. The nested classes are non-static, but they hold only
 * compile-time constants, so code reads them as ColumnID.Station.KEY_NAME without any instance.
 * The queries in DatabaseLoadHelper and ModelFabric spell the same names as string literals, so
 * renaming a value here does not change those lookups.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

/**
    Class with the column names of the database's entities
 */
public class ColumnID {

    public class Station {
        public static final String META = "meta";

        public static final String KEY_DIDOK = "didok";
        public static final String KEY_NAME = "name";
        public static final String KEY_LAT = "lat";
        public static final String KEY_LNG = "lng";
        public static final String KEY_VERBUND = "verbund";
    }

    /**
        Entity extending Station to include more information
    */
    public class CheckoutStation extends Station{

        /**
         * Because CheckoutStation extends Station, CheckoutStation.KEY_DIDOK and the other station
         * keys resolve here as well.
         */
        public static final String KEY_STATION_STATE = "checkoutStationState";
        public static final String KEY_STATION_COUNT = "checkoutCount";

    }

    public class ControlTicket {

        public static final String KEY_FQCODE = "fqCode";
        public static final String KEY_BARCODE_MIME = "barcodeMimeType";
        public static final String KEY_BARCODE_BASE = "barcodeBase64";
        public static final String KEY_VERBUND_ID = "verbundId";
        public static final String KEY_ARTICLE_NAME = "articleName";
        public static final String KEY_FARE = "fare";
        public static final String KEY_VALIDITY_AREA = "validityArea";
        public static final String KEY_VALID_UNTIL = "validUntil";
        public static final String KEY_VALID_FROM = "validFrom";
        public static final String KEY_TRAVEL_CLASS = "travellingClass";
        /**
         * DatabaseLoadHelper reads this column only when getColumnIndex finds it, so a
         * ControlTicket table without it still loads.
         */
        public static final String KEY_TICKET_ID = "ticketId";
    }

}
