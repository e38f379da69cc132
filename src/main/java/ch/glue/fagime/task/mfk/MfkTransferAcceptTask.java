/*
 * Completes a pending ticket transfer on a worker thread and returns the user's updated mobile
 * tickets to a listener on the UI thread. The user and transfer id are fixed at construction.
 * doInBackground sends them as email, installationId and transferId in one GET through HttpHelper,
 * and JsonHelper turns the reply into UsersMobileTickets. The result is delivered unchanged to the
 * callback.
 */
package ch.glue.fagime.task.mfk;

import android.app.Activity;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MfkTransferAcceptTask extends AsyncTask<String, Void, UsersMobileTickets> {
    private static final String TAG = MfkTransferAcceptTask.class.getSimpleName();
    private final MfkTransferAcceptCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/completeTransfer");
    private final Activity activity;
    private final long transferId;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferAcceptTask(MfkTransferAcceptCallback callback, User user, Activity activity, long transferId) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
        this.transferId = transferId;
    }

    /**
     * The user must be non-null, because its email and registration id are read here on the worker
     * thread. The transfer id is sent as its decimal text, so 42 becomes "42".
     */
    @Override
    protected UsersMobileTickets doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());
        params2.put("transferId", Long.toString(transferId));

        final String response = httpHelper.doGet(params2);
        // A missing response and unparseable JSON both end as null. The listener cannot tell the
        // two apart, and the parse error appears only as a printed stack trace.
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
     * Runs on the UI thread, and a null result is passed on as is.
     */
    @Override
    protected void onPostExecute(UsersMobileTickets result) {
        if (callback != null) {
            callback.onMfkTransferAccepted(result);
        }
    }

    public interface MfkTransferAcceptCallback {
        void onMfkTransferAccepted(UsersMobileTickets result);
    }
}
