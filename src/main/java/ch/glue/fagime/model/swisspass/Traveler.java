/*
 * Models a traveler with id, names, birth date, optional tkid, and reduced and checked flags, and
 * converts it to and from JSON objects, arrays and their string forms. The string readers parse
 * text and hand the result to the object or array readers. Those readers build each traveler
 * through the full constructor, so every birth date passes the same format check as
 * setDateOfBirth. The writers mirror this path and add a model version number, and each caller
 * chooses whether "checked" is written. Identity in equals and hashCode rests on the id alone.
 */
package ch.glue.fagime.model.swisspass;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.util.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traveler implements Serializable {

    private static final String TAG = Traveler.class.getSimpleName();

    private static final String JSON_PROP_UUID = "id";
    private static final String JSON_PROP_FIRST_NAME = "firstname";
    private static final String JSON_PROP_LAST_NAME = "lastname";
    private static final String JSON_PROP_DATE_OF_BIRTH = "birthdate";
    private static final String JSON_PROP_TKID = "tkid";
    private static final String JSON_PROP_REDUCED = "reduced";
    private static final String JSON_PROP_CHECKED = "checked";
    private static final String JSON_PROP_VERSION = "version";

    /**
     * Written as "version" by toJsonObject. fromJsonObject does not read it back.
     */
    public static final int MODEL_VERSION = 2;

    private static final long serialVersionUID = 1L;
    /**
     * Birth dates are kept as text: a two-digit day, a two-digit month and a four-digit year,
     * separated by dots.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    private String uuid;                    // Traveler id
    private String firstName;
    private String lastName;

    @Nullable
    private String dateOfBirth;
    @Nullable
    private String tkid;
    private boolean reduced;

    /**
     * Selection flag. toJsonObject writes it only when asked to, and fromJsonObject treats it as
     * false when the key is absent.
     */
    private boolean checked;

    public Traveler() {
    }

    /**
     * Assigns through the setters, so a dateOfBirth that fails to parse throws
     * IllegalArgumentException out of this constructor.
     */
    public Traveler(
            @NonNull String uuid,
            @NonNull String firstName,
            @NonNull String lastName,
            @NonNull String dateOfBirth,
            @Nullable String tkid,
            boolean reduced,
            boolean checked) {
        setUuid(uuid);
        setFirstName(firstName);
        setLastName(lastName);
        setDateOfBirth(dateOfBirth);
        setTkid(tkid);
        setReduced(reduced);
        setChecked(checked);
    }

    /**
     * Copies through the main constructor, so the source's birth date is validated again by
     * setDateOfBirth.
     */
    public Traveler(@NonNull Traveler traveler) {
        this(
                traveler.getUuid(),
                traveler.getFirstName(),
                traveler.getLastName(),
                traveler.getDateOfBirth(),
                traveler.getTkid(),
                traveler.reduced,
                traveler.checked
        );
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Trims both names and joins only the non-empty ones with a single space. For example, first "
     * A " with last null gives "A", first "A" with last "B" gives "A B", and both missing give "".
     */
    @NonNull
    public String getFullName() {
        final StringBuilder strBuilder = new StringBuilder(64);
        final String firstName = this.firstName != null ? this.firstName.trim() : "";
        final String lastName = this.lastName != null ? this.lastName.trim() : "";
        final boolean hasFirstName = firstName.length() > 0;
        final boolean hasLastName = lastName.length() > 0;
        if (hasFirstName) {
            strBuilder.append(firstName);
        }
        if (hasLastName) {
            if (hasFirstName) {
                strBuilder.append(' ');
            }
            strBuilder.append(lastName);
        }
        return strBuilder.toString();
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * null is accepted and clears the value. Any other string must be parseable by DATE_FORMATTER
     * from its start. Otherwise the ParseException is rethrown as IllegalArgumentException and the
     * previous value stays unchanged.
     */
    public void setDateOfBirth(String dateOfBirth) throws IllegalArgumentException {
        if (dateOfBirth != null) {              // Parse to make sure the date has the correct format
            try {
                DATE_FORMATTER.parse(dateOfBirth);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Formats the Date in the default time zone into the same text form the string setter checks,
     * so no parse is needed here. null clears the value.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        if (dateOfBirth != null) {
            this.dateOfBirth = DATE_FORMATTER.format(dateOfBirth);
        } else {
            this.dateOfBirth = null;
        }
    }

    public String getTkid() {
        return tkid;
    }

    public void setTkid(String tkid) {
        this.tkid = tkid;
    }

    public boolean isReduced() {
        return reduced;
    }

    public void setReduced(boolean reduced) {
        this.reduced = reduced;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @NonNull
    @Override
    public String toString() {
        // Quotes string fields and prints null bare, so a missing value can be told apart from the
        // text "null".
        return "Traveler{" +
                "uuid=" + (uuid == null ? "null" : "\"" + uuid + "\"") +
                ", firstName=" + (firstName == null ? "null" : "\"" + firstName + "\"") +
                ", lastName=" + (lastName == null ? "null" : "\"" + lastName + "\"") +
                ", dateOfBirth=" + (dateOfBirth == null ? "null" : "\"" + dateOfBirth + "\"") +
                ", tkid=" + (tkid == null ? "null" : "\"" + tkid + "\"") +
                ", reduced=" + reduced +
                ", checked=" + checked +
                '}';
    }

    /**
     * Two travelers are equal when their ids match, whatever their names, flags or birth dates.
     * Two travelers that both lack an id are also equal. A subclass instance never equals a plain
     * Traveler, because of the class check.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Traveler traveler = (Traveler) o;

        return uuid != null ? uuid.equals(traveler.uuid) : traveler.uuid == null;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    /**
     * Text that is not a valid JSON object yields null, without logging.
     */
    @Nullable
    public static Traveler fromJsonObjectString(@Nullable String jsonObjectString) {
        if (jsonObjectString == null) {
            return null;
        }
        Traveler traveler = null;
        try {
            final JSONObject jsonObj = new JSONObject(jsonObjectString);
            traveler = fromJsonObject(jsonObj);
        } catch (JSONException ignore) {
        }
        return traveler;
    }

    /**
     * A birthdate that is present but does not match DATE_FORMATTER makes the constructor throw
     * IllegalArgumentException. Only JSONException is caught below, so that exception leaves this
     * method.
     */
    @Nullable
    public static Traveler fromJsonObject(@Nullable JSONObject jsonObj) {
        if ((jsonObj == null) || (jsonObj == JSONObject.NULL)) {
            return null;
        }
        Traveler traveler = null;
        Logger.d(TAG, "fromJsonObject(): jsonObject = " + jsonObj);
        try {

            // id, firstname, lastname and reduced are required; a missing one logs and
            // returns null. tkid and birthdate may be absent and checked defaults to false.
            final String uuid = jsonObj.getString(JSON_PROP_UUID);
            final String firstName = jsonObj.getString(JSON_PROP_FIRST_NAME);
            final String lastName = jsonObj.getString(JSON_PROP_LAST_NAME);
            final String dateOfBirth = jsonObj.optString(JSON_PROP_DATE_OF_BIRTH, null);
            final String tkid = jsonObj.optString(JSON_PROP_TKID, null);
            final boolean reduced = jsonObj.getBoolean(JSON_PROP_REDUCED);
            final boolean checked = jsonObj.optBoolean(JSON_PROP_CHECKED, false);
            traveler = new Traveler(uuid, firstName, lastName, dateOfBirth, tkid, reduced, checked);

        } catch (JSONException e) {
            Logger.e(TAG, "Error creating " + Traveler.class.getSimpleName() + " from JSON object", e);
        }
        return traveler;
    }

    @Nullable
    public static String toJsonObjectString(@Nullable Traveler traveler, boolean includeCheckedProperty) {
        final JSONObject jsonObject = toJsonObject(traveler, includeCheckedProperty);
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Returns null only for a null traveler or after a JSONException. A null dateOfBirth or tkid
     * is left out of the object, because put with a null value removes the key.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable Traveler traveler, boolean includeCheckedProperty) {
        if (traveler == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put(JSON_PROP_UUID, traveler.uuid).
                    put(JSON_PROP_FIRST_NAME, traveler.firstName).
                    put(JSON_PROP_LAST_NAME, traveler.lastName).
                    put(JSON_PROP_DATE_OF_BIRTH, traveler.dateOfBirth).
                    put(JSON_PROP_TKID, traveler.tkid).
                    put(JSON_PROP_REDUCED, traveler.reduced).
                    put(JSON_PROP_VERSION, MODEL_VERSION);

            // Without this key, a later fromJsonObject on the same data reads checked as false.
            if (includeCheckedProperty) {
                jsonObject.put(JSON_PROP_CHECKED, traveler.checked);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "Error converting " + Traveler.class.getSimpleName() + " into JSON object", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    @Nullable
    public static String toJsonArrayString(@Nullable List<Traveler> travelers, boolean includeCheckedProperty) {
        final JSONArray jsonArray = toJsonArray(travelers, includeCheckedProperty);
        return jsonArray != null ? jsonArray.toString() : null;
    }

    /**
     * Skips null list entries and entries whose conversion returns null, so the array can be
     * shorter than the list. An empty list gives an empty array.
     */
    @Nullable
    public static JSONArray toJsonArray(@Nullable List<Traveler> travelers, boolean includeCheckedProperty) {
        if (travelers == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        JSONObject jsonObject;
        for (Traveler traveler : travelers) {
            if (traveler != null && (jsonObject = toJsonObject(traveler, includeCheckedProperty)) != null) {
                result.put(jsonObject);
            }
        }
        return result;
    }

    /**
     * Invalid array text yields null. A valid array is handed to fromJsonArray.
     */
    @Nullable
    public static ArrayList<Traveler> fromJsonArrayString(@Nullable String jsonArrayString) {
        if (jsonArrayString == null) {
            return null;
        }
        ArrayList<Traveler> travelers = null;
        try {
            final JSONArray jsonArray = new JSONArray(jsonArrayString);
            travelers = fromJsonArray(jsonArray);
        } catch (JSONException ignore) {
        }
        return travelers;
    }

    /**
     * Elements that are not JSON objects are skipped. An object that fromJsonObject cannot read
     * still adds a null entry, so the list can contain null items and keeps one slot per object
     * element.
     */
    @Nullable
    public static ArrayList<Traveler> fromJsonArray(@Nullable JSONArray jsonArray) {
        if ((jsonArray == null) || (jsonArray == JSONObject.NULL)) {
            return null;
        }
        final int length = jsonArray.length();
        final ArrayList<Traveler> travelers = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            try {
                final Object value = jsonArray.get(i);
                if (value instanceof JSONObject) {
                    travelers.add(fromJsonObject((JSONObject) value));
                }
            } catch (JSONException ignore) {
            }
        }
        return travelers;
    }
}
