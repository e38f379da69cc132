/*
 * Gathers the data of a ticket purchase transaction (email, installation id, per-traveler
 * purchases, provider, method, date and app) and turns it into one JSON string. Fields are filled
 * through the full constructor or the setters, and asJsonString reads all of them at once, so each
 * should be set before it is called. Each purchase is serialized through
 * TravelerTicketPurchase.toJsonObject. The textual date is converted to epoch milliseconds on the
 * way out.
 */
package ch.glue.fagime.model.swisspass;

import ch.glue.fagime.util.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSwissPassTransaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = CreateSwissPassTransaction.class.getSimpleName();
    /**
     * Expects twelve digits: four for the year, then two each for month, day, hour and minute.
     * Parsing uses the default time zone of the device.
     */
    private static final SimpleDateFormat DATE_AND_TIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

    private String email;
    private String installationId;
    private List<TravelerTicketPurchase> purchases;
    private String provider;
    private String method;
    private String date;
    private String app;


    public CreateSwissPassTransaction() {
    }

    public CreateSwissPassTransaction(String email, String installationId, List<TravelerTicketPurchase> purchases, String provider, String method, String date, String app) {
        this.email = email;
        this.installationId = installationId;
        this.purchases = purchases;
        this.provider = provider;
        this.method = method;
        this.date = date;
        this.app = app;
    }

    /**
     * Fields that are null are left out of the result, because JSONObject.put with a null value
     * removes the key instead of storing it.
     */
    public String asJsonString() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("email", email);
            obj.put("installationId", installationId);

            final JSONArray arr_purchases = new JSONArray();
            // purchases must not be null here, or the loop fails. An empty list yields an empty
            // "purchases" array.
            for (TravelerTicketPurchase ticketPurch : purchases) {
                arr_purchases.put(TravelerTicketPurchase.toJsonObject(ticketPurch));
            }
            obj.put("purchases", arr_purchases);

            obj.put("provider", provider);
            obj.put("method", method);

            // Date is sent as epoch milliseconds, 0 if it cannot be parsed
            long timestamp = 0;
            try {
                // A ParseException is only logged, so the rest of the request is still built and
                // sent with the fallback timestamp.
                Date dateTime = DATE_AND_TIME_FORMATTER.parse(date);
                timestamp = dateTime.getTime();
            } catch (ParseException e) {
                Logger.e(TAG, "Invalid date and time", e);
            }
            obj.put("date", timestamp);

            obj.put("app", app);

        } catch (JSONException e) {
            Logger.e(TAG, "Error creating SwissPass transaction", e);
        }
        return obj.toString();
    }


    /*
        Getters/Setters
     */

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public List<TravelerTicketPurchase> getPurchases() {
        return purchases;
    }

    public void setPurchases(List<TravelerTicketPurchase> purchases) {
        this.purchases = purchases;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
