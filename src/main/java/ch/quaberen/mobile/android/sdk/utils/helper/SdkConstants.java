package ch.quaberen.mobile.android.sdk.utils.helper;

/**
 * Constants used in the sdk.
 */
public class SdkConstants {

    /**
     * Request header specifying hash of MasterData.
     */
    public static final String HEADER_MASTERDATA_HASH = "X-Masterdata-Hash";

    /**
     * Http code indicating the server has encountered an error.
     */
    public static final int INTERNAL_SERVER_ERROR_CODE = 500;

    /**
     * Tracking notification id.
     */
    public static final int TRACKING_NOTIFICATION_ID = 201;

}
