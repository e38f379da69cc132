/*
 * Describes one ticket offer for one traveler: class, traveler id, product, price in cents and a
 * reduced flag. It is read from and written to JSON. The string readers parse the text and
 * delegate to the object and array readers. The public key constants are shared by the reader and
 * the writer, so both always use the same property names.
 */
package ch.glue.fagime.model.swisspass;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelerTicketOffer implements Serializable {

    private static final String TAG = TravelerTicketOffer.class.getSimpleName();

    public static final String JSON_PROP_CLASS_ID = "classId";
    public static final String JSON_PROP_TRAVELER_ID = "travelerId";
    public static final String JSON_PROP_PRODUCT_ID = "productId";
    public static final String JSON_PROP_PRICE_IN_CENTS = "priceInCents";
    public static final String JSON_PROP_REDUCED = "reduced";

    private static final long serialVersionUID = 1L;

    private String classId;
    private String travelerId;
    private String productId;
    /**
     * Price held as a whole number of cents, so 1250 stands for 12.50.
     */
    private int priceInCents;
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * directly.
     */
    boolean reduced;

    /**
     * Stores the values as given, without checks. fromJsonObject calls it only after all five
     * values have been read.
     */
    public TravelerTicketOffer(@NonNull String classId, @NonNull String travelerId, @NonNull String productId, int priceInCents, boolean reduced) {
        this.classId = classId;
        this.travelerId = travelerId;
        this.productId = productId;
        this.priceInCents = priceInCents;
        this.reduced = reduced;
    }

    @NonNull
    public String getClassId() {
        return classId;
    }

    public void setClassId(@NonNull String classId) {
        this.classId = classId;
    }

    @NonNull
    public String getTravelerId() {
        return travelerId;
    }

    public void setTravelerId(@NonNull String travelerId) {
        this.travelerId = travelerId;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    public void setProductId(@NonNull String productId) {
        this.productId = productId;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public void setPriceInCents(int priceInCents) {
        this.priceInCents = priceInCents;
    }

    public boolean isReduced() {
        return reduced;
    }

    public void setReduced(boolean reduced) {
        this.reduced = reduced;
    }

    @Override
    public String toString() {
        // Quotes string fields and prints null bare, so a null id can be told apart from the text
        // "null".
        return "TravelerTicketOffer{" +
                "classId=" + (classId == null ? "null" : "\"" + classId + "\"") +
                ", travelerId=" + (travelerId == null ? "null" : "\"" + travelerId + "\"") +
                ", productId=" + (productId == null ? "null" : "\"" + productId + "\"") +
                ", priceInCents=" + priceInCents +
                ", reduced=" + reduced +
                '}';
    }


    /**
     * Text that is not a valid JSON object yields null, without logging.
     */
    @Nullable
    public static TravelerTicketOffer fromJsonObjectString(@Nullable String jsonObjectString) {
        if (jsonObjectString == null) {
            return null;
        }
        TravelerTicketOffer offer = null;
        try {
            final JSONObject jsonObj = new JSONObject(jsonObjectString);
            offer = fromJsonObject(jsonObj);
        } catch (JSONException ignore) {
        }
        return offer;
    }

    /**
     * All five keys are required. Any missing or mistyped one throws JSONException, which is
     * logged at debug level and turns the result into null.
     */
    @Nullable
    public static TravelerTicketOffer fromJsonObject(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        TravelerTicketOffer extTicket;
        try {
            final String classId = jsonObject.getString(JSON_PROP_CLASS_ID);
            final String travelerId = jsonObject.getString(JSON_PROP_TRAVELER_ID);
            final String productId = jsonObject.getString(JSON_PROP_PRODUCT_ID);
            final int priceInCents = jsonObject.getInt(JSON_PROP_PRICE_IN_CENTS);
            final boolean reduced = jsonObject.getBoolean(JSON_PROP_REDUCED);
            extTicket = new TravelerTicketOffer(classId, travelerId, productId, priceInCents, reduced);
        } catch (JSONException e) {
            extTicket = null;
            Logger.d(TAG, "Error creating " + TravelerTicketOffer.class.getSimpleName() + " from JSON object", e);
        }
        return extTicket;
    }

    /**
     * Invalid array text yields null. Otherwise the result is that of fromJsonArray, which may be
     * an empty list.
     */
    @Nullable
    public static ArrayList<TravelerTicketOffer> fromJsonArrayString(@Nullable String jsonArrayString) {
        if (jsonArrayString == null) {
            return null;
        }
        ArrayList<TravelerTicketOffer> offers = null;
        try {
            final JSONArray jsonArray = new JSONArray(jsonArrayString);
            offers = fromJsonArray(jsonArray);
        } catch (JSONException ignore) {
        }
        return offers;
    }

    /**
     * Keeps only elements that are JSON objects and parse fully. For example, three objects of
     * which one lacks productId give a list of two. A non-null array never yields null.
     */
    @SuppressWarnings("Duplicates")
    @Nullable
    public static ArrayList<TravelerTicketOffer> fromJsonArray(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        TravelerTicketOffer extTicket;
        final int length = jsonArray.length();
        final ArrayList<TravelerTicketOffer> extTickets = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            try {
                final Object value = jsonArray.get(i);
                if (value instanceof JSONObject) {
                    if ((extTicket = fromJsonObject((JSONObject) value)) != null) {
                        extTickets.add(extTicket);
                    }
                }
            } catch (JSONException ignore) {
            }
        }
        return extTickets;
    }

    /**
     * Writes all five properties. The result is null for a null offer, or when a put throws; a
     * partly filled object is never returned.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable TravelerTicketOffer extTicket) {
        if (extTicket == null) {
            return null;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PROP_CLASS_ID, extTicket.classId);
            jsonObject.put(JSON_PROP_TRAVELER_ID, extTicket.travelerId);
            jsonObject.put(JSON_PROP_PRODUCT_ID, extTicket.productId);
            jsonObject.put(JSON_PROP_PRICE_IN_CENTS, extTicket.priceInCents);
            jsonObject.put(JSON_PROP_REDUCED, extTicket.reduced);

        } catch (JSONException e) {
            Logger.e(TAG, "Error converting " + TravelerTicketOffer.class.getSimpleName() + " into JSON object", e);
            return null;
        }
        return jsonObject;
    }

}
