/*
 * Fetches the user's current transfer overview on a worker thread and delivers it as MfkInfo to a
 * listener on the UI thread. Only the user is needed. Its email and registration id form the
 * query, which is sent in one GET through HttpHelper, and JsonHelper.parseMfkInfo reads the reply.
 * The callback gets the parsed object, or null.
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

public class MfkTransferInfoTask extends AsyncTask<String, Void, MfkInfo> {
    private static final String TAG = MfkTransferInfoTask.class.getSimpleName();
    private final MfkTransferInfoCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/info");
    private final Activity activity;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferInfoTask(MfkTransferInfoCallback callback, User user, Activity activity) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
    }

    /**
     * The user must be non-null, because getEmail and getRegistrationId are called here on the
     * worker thread. Unlike the transfer tasks, no transfer id is sent.
     */
    @Override
    protected MfkInfo doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());

        final String response = httpHelper.doGet(params2);
        // A missing response and malformed JSON both yield null. The JSONException is only
        // printed, so the caller learns nothing beyond the null.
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
     * Runs on the UI thread, and a null callback discards the result.
     */
    @Override
    protected void onPostExecute(MfkInfo result) {
        if (callback != null) {
            callback.onMfkTransferInfoReceived(result);
        }
    }

    public interface MfkTransferInfoCallback {
        void onMfkTransferInfoReceived(MfkInfo result);
    }
}
