/*
 * Holds a user's profile (names, date of birth, contact data, SwissPass number and ZIP code,
 * reduced flag and active payment info) and converts it to and from a JSON string through
 * toJsonObject and the String constructor, and to and from a Parcel. Date of birth is kept as a
 * yyyy-MM-dd string, which the String setter validates and the Date setter formats. The payment
 * info goes into JSON as an ObjectSerializer string and into a Parcel as a Serializable. Each pair
 * of write and read paths must agree on keys and field order.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quaberen user profile, parcelable and convertible to and from a JSON string using the keys below.
 */
public class QuaberenUser implements Parcelable {

    private static final String TAG = "QuaberenUser";

    private static final String JSON_PROP_FIRST_NAME = "firstName";
    private static final String JSON_PROP_LAST_NAME = "lastName";
    private static final String JSON_PROP_DATE_OF_BIRTH = "dateOfBirth";
    private static final String JSON_PROP_EMAIL = "email";
    private static final String JSON_PROP_PHONE_NUMBER = "phoneNumber";
    private static final String JSON_PROP_ACTIVE_PAYMENT_INFO = "activePaymentInfo";
    private static final String JSON_PROP_SWISS_PASS_NUMBER = "swissPassNumber";
    private static final String JSON_PROP_SWISS_PASS_ZIP_CODE = "swissPassZipCode";
    private static final String JSON_PROP_REDUCED = "reduced";

    /**
     * Shared by both date-of-birth setters, so validation and formatting use the same yyyy-MM-dd
     * pattern, fixed to Locale.US so the result does not depend on the device locale.
     */
    private static final SimpleDateFormat QUABEREN_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String email;
    private String phoneNumber;
    private DataTransAliasPaymentInfo activePaymentInfo;
    private String swissPassNumber;
    /**
     * Zero when unset; the JSON constructor also yields 0 for a missing key because it uses
     * optInt.
     */
    private int swissPassZipCode;
    private boolean reduced;

    public QuaberenUser() {
    }

    /**
     * Goes through the setters field by field; activePaymentInfo is assigned by reference, so the
     * copy and the source share that object.
     */
    public QuaberenUser(@NonNull final QuaberenUser user) {
        setFirstName(user.firstName);
        setLastName(user.lastName);
        setDateOfBirth(user.dateOfBirth);
        setEmail(user.email);
        setPhoneNumber(user.phoneNumber);
        setActivePaymentInfo(user.activePaymentInfo);
        setSwissPassNumber(user.swissPassNumber);
        setSwissPassZipCode(user.swissPassZipCode);
        setReduced(user.reduced);
    }

    public QuaberenUser(@Nullable final String jsonObjectString) {

        // Null input leaves every field at its default, the same result as the no-argument
        // constructor.
        if (jsonObjectString == null) {
            return;
        }

        try {
            final JSONObject jsonObject = new JSONObject(jsonObjectString);
            if (jsonObject == JSONObject.NULL) {
                return;
            }
            // optString, optInt and optBoolean return an empty value, 0 or false for missing keys
            // instead of throwing, so only text that is not valid JSON reaches the JSONException
            // handler below.
            final String firstName = jsonObject.optString(JSON_PROP_FIRST_NAME);
            final String lastName = jsonObject.optString(JSON_PROP_LAST_NAME);
            final String dateOfBirth = jsonObject.optString(JSON_PROP_DATE_OF_BIRTH);
            final String email = jsonObject.optString(JSON_PROP_EMAIL);
            final String phoneNumber = jsonObject.optString(JSON_PROP_PHONE_NUMBER);
            final String activePaymentInfoJsonString = jsonObject.optString(JSON_PROP_ACTIVE_PAYMENT_INFO);
            DataTransAliasPaymentInfo activePaymentInfo;
            // A failure here loses only the payment info; the rest of the profile is still read.
            try {
                activePaymentInfo = (DataTransAliasPaymentInfo) ObjectSerializer.deserialize(activePaymentInfoJsonString);
            } catch (Exception e) {
                Logger.e(TAG, "Deserializing active payment info failed", e);
                activePaymentInfo = null;
            }
            final String swissPassNumber = jsonObject.optString(JSON_PROP_SWISS_PASS_NUMBER);
            final int swissPassZipCode = jsonObject.optInt(JSON_PROP_SWISS_PASS_ZIP_CODE);
            final boolean reduced = jsonObject.optBoolean(JSON_PROP_REDUCED);

            setFirstName(firstName);
            setLastName(lastName);
            // A value the formatter cannot parse throws here and is stored as null instead of
            // aborting the whole read.
            try {
                setDateOfBirth(dateOfBirth);
            } catch (IllegalArgumentException e) {
                setDateOfBirth((Date) null); // and reset on error
            }
            setEmail(email);
            setPhoneNumber(phoneNumber);
            setActivePaymentInfo(activePaymentInfo);
            setSwissPassNumber(swissPassNumber);
            setSwissPassZipCode(swissPassZipCode);
            setReduced(reduced);
        } catch (JSONException e) {

            // Reached when the text itself cannot be parsed as a JSON object; every field is set
            // back to its default so that no partly read values remain.
            Logger.e(TAG, "Error creating " + QuaberenUser.class.getSimpleName() + " from JSON object", e);

            // reset all data
            setFirstName(null);
            setLastName(null);
            setDateOfBirth((Date) null);
            setEmail(null);
            setPhoneNumber(null);
            setActivePaymentInfo(null);
            setSwissPassNumber(null);
            setSwissPassZipCode(0);
            setReduced(false);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * @throws IllegalArgumentException On invalid date-of-birth argument.
     */
    public void setDateOfBirth(final String dateOfBirth) throws IllegalArgumentException {

        // Null is accepted and clears the value; any other string must parse with
        // QUABEREN_DATE_FORMATTER, and text in another pattern throws.
        if (dateOfBirth != null) {
            try {
                // validate by parsing date
                QUABEREN_DATE_FORMATTER.parse(dateOfBirth);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // The caller's text is stored as given, not a reformatted parse result.
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfBirth(final Date dateOfBirth) {
        if (dateOfBirth != null) {
            // Formats to the same pattern the String setter accepts, so the value can be set back
            // through that setter.
            this.dateOfBirth = QUABEREN_DATE_FORMATTER.format(dateOfBirth);
        }
        else {
            this.dateOfBirth = null;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public DataTransAliasPaymentInfo getActivePaymentInfo() {
        return activePaymentInfo;
    }

    public void setActivePaymentInfo(final DataTransAliasPaymentInfo aliasPaymentInfo) {
        this.activePaymentInfo = aliasPaymentInfo;
    }

    public String getSwissPassNumber() {
        return swissPassNumber;
    }

    public void setSwissPassNumber(final String swissPassNumber) {
        this.swissPassNumber = swissPassNumber;
    }

    public int getSwissPassZipCode() {
        return swissPassZipCode;
    }

    public void setSwissPassZipCode(final int swissPassZipCode) {
        this.swissPassZipCode = swissPassZipCode;
    }

    public boolean isReduced() {
        return reduced;
    }

    public void setReduced(final boolean reduced) {
        this.reduced = reduced;
    }

    /**
     * @return JSON object string or null on error.
     */
    @Nullable
    public String toJsonObjectString() {
        // Null here means toJsonObject caught an error.
        JSONObject jsonObject = toJsonObject();
        return jsonObject == null ? null : jsonObject.toString();
    }

    /**
     * @return JSON object or null on error.
     */
    @Nullable
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Payment info is stored as an ObjectSerializer string, which the JSON constructor
            // passes to ObjectSerializer.deserialize.
            final String activePaymentInfoJsonString = ObjectSerializer.serialize(activePaymentInfo);
            // org.json drops a key whose value is null, so null fields are left out and come back
            // through the JSON constructor as empty strings or defaults rather than null.
            jsonObject.put(JSON_PROP_FIRST_NAME, firstName).put(JSON_PROP_LAST_NAME, lastName).put(JSON_PROP_DATE_OF_BIRTH, dateOfBirth).put(JSON_PROP_EMAIL, email)
                    .put(JSON_PROP_PHONE_NUMBER, phoneNumber).put(JSON_PROP_ACTIVE_PAYMENT_INFO, activePaymentInfoJsonString).put(JSON_PROP_SWISS_PASS_NUMBER, swissPassNumber)
                    .put(JSON_PROP_SWISS_PASS_ZIP_CODE, swissPassZipCode).put(JSON_PROP_REDUCED, reduced);
            Logger.d(TAG, "toJsonObject() --> JSON object created");

            return jsonObject;
        } catch (Exception e) {
            Logger.e(TAG, "Error converting " + QuaberenUser.class.getSimpleName() + " into JSON object", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "QuaberenUser{" + "firstName='" + firstName + '\'' + ", lastName='" + lastName + '\'' + ", dateOfBirth='" + dateOfBirth + '\'' + ", email='" + email + '\''
                + ", phoneNumber='" + phoneNumber + '\'' + ", activePaymentInfo='" + activePaymentInfo + '\'' + ", swissPassNumber='" + swissPassNumber + '\'' + ", swissPassZipCode="
                + swissPassZipCode + ", reduced=" + reduced + '}';
    }

    /**
     * Reads fields in writeToParcel's order; dateOfBirth is assigned directly, so the parse check
     * in its setter is not applied here.
     */
    private QuaberenUser(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        dateOfBirth = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        activePaymentInfo = (DataTransAliasPaymentInfo) in.readSerializable();
        swissPassNumber = in.readString();
        swissPassZipCode = in.readInt();
        reduced = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(dateOfBirth);
        parcel.writeString(email);
        parcel.writeString(phoneNumber);
        parcel.writeSerializable(activePaymentInfo);
        parcel.writeString(swissPassNumber);
        parcel.writeInt(swissPassZipCode);
        // The boolean is written as byte 1 or 0, and the reader treats only 1 as true.
        parcel.writeByte((byte) (reduced ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild users from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<QuaberenUser> CREATOR = new Parcelable.Creator<QuaberenUser>() {

        public QuaberenUser createFromParcel(Parcel in) {
            return new QuaberenUser(in);
        }

        public QuaberenUser[] newArray(int size) {
            return new QuaberenUser[size];
        }
    };
}
