/*
 * Extends Traveler with optional ckm, email and phone text and a numeric zip code. Reading JSON
 * first builds a plain Traveler with Traveler.fromJsonObject, then copies it into a TravelerEx
 * together with the extra keys. Writing starts from Traveler.toJsonObject and adds the extra keys
 * to that same object. The static methods here hide those of Traveler rather than override them,
 * so the class named in the call decides which one runs.
 */
package ch.glue.fagime.model.swisspass;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.util.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains extended Traveler data
 * <p>
 * Unserializing (JSON) -> XX extends YY <-> YY(YY.fromJson) -> XX(copy YY fields, add XX fields)
 * Serializing (JSON) -> XX extends YY <-> YY.setProp(XX toJson)
 */
public class TravelerEx extends Traveler implements Serializable {

    private static final String TAG = TravelerEx.class.getSimpleName();

    private static final String JSON_PROP_CKM = "ckm";
    private static final String JSON_PROP_EMAIL = "email";
    private static final String JSON_PROP_PHONE = "phone";
    private static final String JSON_PROP_ZIP_CODE = "zipCode";

    private static final long serialVersionUID = 1L;

    @Nullable
    private String ckm;

    @Nullable
    private String email;

    @Nullable
    private String phone;

    // 0 == not set
    private int zipCode;

    public TravelerEx() {
    }

    /**
     * Base fields go through Traveler's constructor, including its birth date check, before the
     * extra fields are set.
     */
    public TravelerEx(
            @NonNull String uuid,
            @NonNull String firstName,
            @NonNull String lastName,
            @NonNull String dateOfBirth,
            @Nullable String tkid,
            boolean reduced,
            boolean checked,
            @Nullable String ckm,
            @Nullable String email,
            @Nullable String phone,
            int zipCode) {
        super(uuid, firstName, lastName, dateOfBirth, tkid, reduced, checked);
        setCkm(ckm);
        setEmail(email);
        setPhone(phone);
        setZipCode(zipCode);
    }

    /**
     * Takes only the base fields of the given traveler through the copy constructor. If another
     * TravelerEx is passed, its extra fields are not copied and must be given again as arguments.
     */
    public TravelerEx(@NonNull Traveler traveler, @Nullable String ckm, @Nullable String email, @Nullable String phone, int zipCode) {
        super(traveler);
        setCkm(ckm);
        setEmail(email);
        setPhone(phone);
        setZipCode(zipCode);
    }


    @Nullable
    public String getCkm() {
        return ckm;
    }

    public void setCkm(@Nullable String ckm) {
        this.ckm = ckm;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    public int getZipCode() {
        return zipCode;
    }

    public void setZipCode(int zipCode) {
        this.zipCode = zipCode;
    }


    /*
        Methods
     */

    @Override
    public boolean equals(Object o) {
        // Requires the same id through Traveler.equals, then equal ckm, email, phone and zip code,
        // with two nulls counting as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TravelerEx travelerEx = (TravelerEx) o;

        if (zipCode != travelerEx.zipCode) return false;
        if (ckm != null ? !ckm.equals(travelerEx.ckm) : travelerEx.ckm != null) return false;
        if (email != null ? !email.equals(travelerEx.email) : travelerEx.email != null)
            return false;
        return phone != null ? phone.equals(travelerEx.phone) : travelerEx.phone == null;
    }

    @Override
    public int hashCode() {
        // Starts from the id hash and folds in each extra field with the multiplier 31. For
        // example, with all extra strings null and zip code 1234, the result is 923521 times the
        // id hash plus 1234.
        int result = super.hashCode();
        result = 31 * result + (ckm != null ? ckm.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + zipCode;
        return result;
    }

    @Override
    public String toString() {
        return "TravelerEx{" +
                super.toString() +
                ", ckm='" + ckm + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", zipCode=" + zipCode +
                '}';
    }

    @SuppressWarnings("Duplicates")
    @Nullable
    public static TravelerEx fromJsonObjectString(@Nullable String jsonObjectString) {
        if (jsonObjectString == null) {
            return null;
        }
        TravelerEx traveler = null;
        try {
            final JSONObject jsonObj = new JSONObject(jsonObjectString);
            traveler = fromJsonObject(jsonObj);
        } catch (JSONException ignore) {
        }
        return traveler;
    }

    @SuppressWarnings("Duplicates")
    @Nullable
    public static TravelerEx fromJsonObject(@Nullable JSONObject jsonObject) {
        if ((jsonObject == null) || (jsonObject == JSONObject.NULL)) {
            return null;
        }
        // The base fields are read by Traveler.fromJsonObject. When that returns null, the extra
        // keys are never read and the result is null.
        Logger.d(TAG, "fromJsonObject(): jsonObject = " + jsonObject);
        final Traveler traveler = Traveler.fromJsonObject(jsonObject);
        if (traveler == null) {
            return null;
        }

        // optString without a fallback gives an empty string for a missing key, so an absent ckm,
        // email or phone comes back as "" rather than null. optInt gives 0, the not-set zip code.
        final String ckm = jsonObject.optString(JSON_PROP_CKM);
        final String email = jsonObject.optString(JSON_PROP_EMAIL);
        final String phone = jsonObject.optString(JSON_PROP_PHONE);
        final int zipCode = jsonObject.optInt(JSON_PROP_ZIP_CODE);
        return new TravelerEx(traveler, ckm, email, phone, zipCode);
    }

    @Nullable
    public static String toJsonObjectString(@Nullable TravelerEx traveler, boolean includeCheckedProperty) {
        final JSONObject jsonObject = toJsonObject(traveler, includeCheckedProperty);
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Returns null for a null traveler, when the base conversion fails, or when adding the extra
     * keys throws. A null ckm, email or phone is left out because put with null removes the key,
     * while the zip code is always written.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable TravelerEx traveler, boolean includeCheckedProperty) {
        if (traveler == null) {
            return null;
        }
        // Resolves to the Traveler overload, which writes the base keys and the version number
        // into a new object that the extra keys are then added to.
        JSONObject jsonObject = Traveler.toJsonObject(traveler, includeCheckedProperty);
        if (jsonObject != null) {
            try {

                jsonObject.put(JSON_PROP_CKM, traveler.ckm).
                        put(JSON_PROP_EMAIL, traveler.email).
                        put(JSON_PROP_PHONE, traveler.phone).
                        put(JSON_PROP_ZIP_CODE, traveler.zipCode);

            } catch (JSONException e) {
                Logger.e(TAG, "Error converting " + TravelerEx.class.getSimpleName() + " into JSON object", e);
                jsonObject = null;
            }
        }
        return jsonObject;
    }

}
