/*
 * Gathers the fields of a ticket transaction request through its setters and turns them into one
 * JSON string in asJsonString, which is the only method that reads them back. Each field becomes a
 * JSON key of the same name. A field that was never set stays null and so drops out of the JSON,
 * except productIds, which always yields an array key as long as no error comes first.
 */
package ch.glue.fagime.model.ticketing;

import ch.glue.fagime.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body to create a ticket transaction. It is sent with asJsonString.
 */
public class CreateTransaction {

    /**
     * Log tag for the failure case of asJsonString.
     */
    private static final String TAG = CreateTransaction.class.getSimpleName();

    /**
     * No field has a getter; the setters store the values as given and only asJsonString reads
     * them.
     */
    private String email;
    private String installationId;
    private List<String> productIds;
    private String provider;
    private String method;
    /**
     * Start of validity, "yyyyMMddHHmm".
     */
    private String date;
    private String app;

    /**
     * Never throws JSONException. On failure it logs and returns whatever keys were put before the
     * error. Null fields are left out.
     */
    public String asJsonString() {
        // Created before the try so the keys put so far can still be serialized and returned after
        // an exception.
        final JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
            obj.put("installationId", installationId);

            // A null list gives an empty array "[]", so the productIds key is present even then,
            // unlike the null string fields.
            final JSONArray arrProductIds = new JSONArray();
            if (productIds != null) {
                for (String productId : productIds) {
                    arrProductIds.put(productId);
                }
            }
            obj.put("productIds", arrProductIds);

            obj.put("provider", provider);
            obj.put("method", method);
            obj.put("date", date);
            obj.put("app", app);
        } catch (JSONException e) {
            Logger.e(TAG, "Error creating transaction", e);
        }
        return obj.toString();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
