/*
 * Withdraws a transfer the user is sending, on a worker thread, and hands back the resulting
 * transfer state as MfkInfo on the UI thread. The user and transfer id are fixed at construction.
 * doInBackground sends email, installationId and transferId in one GET through HttpHelper, and
 * JsonHelper.parseMfkInfo reads the reply. The callback receives the parsed object, or null when
 * nothing usable came back.
 */
package ch.glue.fagime.task.mfk;

import android.app.Activity;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MfkTransferCancelTask extends AsyncTask<String, Void, MfkInfo> {
    private static final String TAG = MfkTransferCancelTask.class.getSimpleName();
    private final MfkTransferCancelCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/cancelSendingTransfer");
    private final Activity activity;
    private final long transferId;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferCancelTask(MfkTransferCancelCallback callback, User user, Activity activity, long transferId) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
        this.transferId = transferId;
    }

    /**
     * The user must be non-null, since its fields are read on the worker thread. The transfer id
     * travels as decimal text, for example 7 becomes "7".
     */
    @Override
    protected MfkInfo doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());
        params2.put("transferId", Long.toString(transferId));

        final String response = httpHelper.doGet(params2);
        // Null comes back both when there is no response and when JSONException is caught, so
        // listeners see one failure value for both cases.
        if (response != null) {
            try {
                return JsonHelper.parseMfkInfo(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Runs on the UI thread. A null callback drops the result.
     */
    @Override
    protected void onPostExecute(MfkInfo result) {
        if (callback != null) {
            callback.onMfkTransferCancelled(result);
        }
    }

    public interface MfkTransferCancelCallback {
        void onMfkTransferCancelled(MfkInfo result);
    }
}
