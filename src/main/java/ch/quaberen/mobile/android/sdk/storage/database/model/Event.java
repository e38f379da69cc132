/*
 * Records a timestamped event row with a numeric type code, a description and a string-to-string
 * property map. The EventType enum is converted to and from the stored int through setType and
 * getType, so only the code reaches the database. ORMLite writes the property map as one
 * serialized value.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = "Event")
public class Event {

    public static final String PROPERTY_LOG_INFO = "logInfo";
    public static final String PROPERTY_EXPLICIT_OPENED = "explicitOpened";
    public static final String PROPERTY_BATTERY_LEVEL = "batteryLevel";
    public static final String PROPERTY_TRACK_ID = "trackId";

    public static final String PROPERTY_HTTP_RESPONSE_CODE = "responseCode";
    public static final String PROPERTY_DURATION = "duration";
    public static final String PROPERTY_REQUEST_URL = "url";
    public static final String PROPERTY_DURATION_GEO_POINT = "durationGeoPoint";

    public enum EventType {
        APP_SHUTDOWN(1), GPS_OFF(2), NO_INTERNET(3), CHECKIN_FAILED(8), CHECKOUT_FAILED(9),
        PERFORMANCE(10), SHOW_TICKET(11), LOG_INFO(90), OTHER(99);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        /**
         * Scans all constants in order. For example, fromCode(8) returns CHECKIN_FAILED, while a
         * code with no constant, such as 0 or 4, throws a RuntimeException.
         */
        public static EventType fromCode(int code) {
            for (EventType type : EventType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new RuntimeException("Unknown code " + code);
        }
    }

    @DatabaseField
    private Date createdTimestamp;
    @DatabaseField
    private int typeCode;
    @DatabaseField
    private String description;
    /**
     * Declared as HashMap rather than Map because the SERIALIZABLE data type needs a class that
     * implements Serializable. The map is stored and loaded as a whole.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> properties = new HashMap<>();

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    /**
     * typeCode defaults to 0, which no constant uses, so this throws until setType has been called
     * or a row with a valid code is loaded. toString calls it too.
     */
    public EventType getType() {
        return EventType.fromCode(typeCode);
    }

    public void setType(EventType type) {
        typeCode = type.code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live map, so callers can add entries directly. Those entries are persisted only
     * when the event is saved.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "Event{" +
                ", createdDate=" + createdTimestamp +
                ", type=" + getType() +
                ", description='" + description + '\'' +
                ", properties=" + properties +
                '}';
    }
}
