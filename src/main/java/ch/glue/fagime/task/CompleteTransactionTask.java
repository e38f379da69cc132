/*
 * Completes a ticket transaction that was created earlier. It builds a JSON body from the user,
 * the transaction id, the device id, the app version and a QR code size taken from the screen
 * width, POSTs it, and parses the reply into UsersMobileTickets. If the request or parsing throws,
 * the result is a UsersMobileTickets that holds only the exception message. In every case the
 * result goes to onCompleteTransactionSuccess, so callers must check it for an error message.
 */
package ch.glue.fagime.task;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransactionTask extends AsyncTask<Object, Void, UsersMobileTickets> {

    private static final String TAG = CompleteTransactionTask.class.getSimpleName();
    private final User user;
    private final MobileTicketTransaction mobileTicketTransaction;
    /**
     * Used on the background thread for the device id, package info and display metrics.
     */
    private final Activity activity;
    private final CompleteTransactionCallback callback;

    public CompleteTransactionTask(final User user, final MobileTicketTransaction mobileTicketTransaction,
        final Activity activity, final CompleteTransactionCallback callback) {
        this.user = user;
        this.mobileTicketTransaction = mobileTicketTransaction;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected UsersMobileTickets doInBackground(Object... objects) {
        // Prepare request
        final JSONObject json = new JSONObject();
        // A JSON or package lookup failure is only logged. The request is still sent with the
        // fields put before the failure.
        try {
            json.put("email", user.getEmail());
            json.put("installationId", user.getRegistrationId());
            json.put("transactionId", mobileTicketTransaction.getTransactionId());
            json.put("id", Device.AndroidId(activity));
            json.put("app", "fagime");
            json.put("extImage", true);
            json.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The QR size is the screen width capped at 800 px. A 1080 px wide screen sends 800,
            // while a 720 px screen sends 720.
            json.put("novaQRCodesize", Math.min(displaymetrics.widthPixels, 800));
            json.put("validationMethod", "nova");

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Error while preparing request to complete transaction", e);
        }

        final HttpHelper mobileTicketTransactionHttpHelper = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/ticket/transaction/complete");

        try {
            final String mobileTicketTransactionJson = mobileTicketTransactionHttpHelper.doPost(json.toString());
            Logger.d(TAG, "Response: " + mobileTicketTransactionJson);

            return JsonHelper.parseUsersMobileTicket(mobileTicketTransactionJson);
        } catch (Exception e) {
            Logger.e(TAG, "Error while completing transaction", e);
            final UsersMobileTickets usersMobileTickets = new UsersMobileTickets();
            // The error message is null when the exception carries no message.
            usersMobileTickets.setErrorMessage(e.getMessage());
            return usersMobileTickets;
        }
    }

    @Override
    protected void onPostExecute(final UsersMobileTickets usersMobileTickets) {
        // The error object built in doInBackground also reaches the callback through this success
        // path.
        super.onPostExecute(usersMobileTickets);

        // Callback
        callback.onCompleteTransactionSuccess(usersMobileTickets);
    }

}
