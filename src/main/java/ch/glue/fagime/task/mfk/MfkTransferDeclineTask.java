/*
 * Refuses an incoming transfer on a worker thread and passes the server's raw reply text to a
 * listener on the UI thread. The user and transfer id are fixed at construction and sent as email,
 * installationId and transferId in one GET through HttpHelper. No parsing takes place, so
 * interpreting the reply is left to the callback.
 */
package ch.glue.fagime.task.mfk;

import android.app.Activity;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class MfkTransferDeclineTask extends AsyncTask<String, Void, String> {
    private static final String TAG = MfkTransferDeclineTask.class.getSimpleName();
    private final MfkTransferDeclineCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/cancelReceivingTransfer");
    private final Activity activity;
    private final long transferId;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferDeclineTask(MfkTransferDeclineCallback callback, User user, Activity activity, long transferId) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
        this.transferId = transferId;
    }

    /**
     * The value from doGet is returned directly. Whatever doGet yields for a failed request,
     * including null, reaches the listener unchanged.
     */
    @Override
    protected String doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());
        params2.put("transferId", Long.toString(transferId));

        return httpHelper.doGet(params2);

    }

    /**
     * Runs on the UI thread. A null callback drops the reply.
     */
    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onMfkTransferDeclined(result);
        }
    }

    public interface MfkTransferDeclineCallback {
        void onMfkTransferDeclined(String result);
    }
}
