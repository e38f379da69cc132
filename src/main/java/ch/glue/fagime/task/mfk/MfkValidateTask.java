/*
 * Validates one ticket at a station on a worker thread and reports the user's updated mobile
 * tickets, or an error, to a listener on the UI thread. The constructor fixes the ticket id, user,
 * station, number of validations already used and the activity. doInBackground uses the activity
 * to size the requested QR code to the screen. It sends all values in one GET through HttpHelper,
 * and JsonHelper parses the reply into UsersMobileTickets. onPostExecute then turns a null or
 * non-null result into the error or success callback.
 */
package ch.glue.fagime.task.mfk;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MfkValidateTask extends AsyncTask<String, Void, UsersMobileTickets> {
    private static final String TAG = MfkValidateTask.class.getSimpleName();
    private final MfkValidateCallback callback;
    /**
     * The ticket id is a boxed Long. A null value makes Long.toString throw NullPointerException
     * when it is unboxed in doInBackground.
     */
    private final Long ticketId;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/transaction/validate");
    private final Activity activity;
    private final QLocation location;
    private final int usedValidations;

    @Override
    protected void onPreExecute() {
    }

    public MfkValidateTask(MfkValidateCallback callback, Long ticketId, User user, int usedValidations, QLocation location, Activity activity) {
        this.callback = callback;
        this.ticketId = ticketId;
        this.user = user;
        this.location = location;
        this.activity = activity;
        this.usedValidations = usedValidations;
    }

    /**
     * The ticket id, user and location must all be non-null, since each is read here. stationId is
     * the location's key, and validCount is the used count as decimal text, for example 2 becomes
     * "2".
     */
    @Override
    protected UsersMobileTickets doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("ticketId", Long.toString(ticketId));
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());
        params2.put("stationId", location.getKey());
        params2.put("validCount", Integer.toString(usedValidations));

        // QR code size follows the screen width, capped at 800 px
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a screen 1080 px wide requests an 800 px code, while a screen 720 px wide
        // requests 720 px.
        int width = Math.min(displayMetrics.widthPixels, 800);
        params2.put("novaQRCodesize", Integer.toString(width));
        // validationMethod is always sent with the fixed value "nova", alongside the size
        // parameter that uses the same prefix.
        params2.put("validationMethod", "nova");

        final String response = httpHelper.doGet(params2);
        // Both a missing response and a JSONException give null, which onPostExecute reports as a
        // validation error.
        if (response != null) {
            try {
                return JsonHelper.parseUsersMobileTicket(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Runs on the UI thread. A non-null result goes to onValidationSuccess, while null goes to
     * onValidationError with no detail. A null callback drops either outcome.
     */
    @Override
    protected void onPostExecute(UsersMobileTickets result) {
        if (callback != null) {
            if (result != null) {
                callback.onValidationSuccess(result);
            } else {
                callback.onValidationError();
            }
        }
    }

    /**
     * Listeners get exactly one of the two methods per finished task, and only when a callback was
     * supplied.
     */
    public interface MfkValidateCallback {
        void onValidationSuccess(UsersMobileTickets data);

        void onValidationError();
    }
}
