/*
 * Loads the transfers waiting to be received by the user on a worker thread and delivers them as
 * MfkInfo to a listener on the UI thread. The request carries only the user's email and
 * registration id, sent in one GET through HttpHelper. The same MfkInfo parser used by the info
 * task reads the reply, and the callback receives it unchanged.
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

public class MfkTransferLoadReceivableTicketsTask extends AsyncTask<String, Void, MfkInfo> {
    private static final String TAG = MfkTransferLoadReceivableTicketsTask.class.getSimpleName();
    private final MfkTransferLoadReceivableTicketsCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/receiving");
    private final Activity activity;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferLoadReceivableTicketsTask(MfkTransferLoadReceivableTicketsCallback callback, User user, Activity activity) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
    }

    /**
     * The user must be non-null, since its fields are read on the worker thread. Arguments given
     * to execute are ignored.
     */
    @Override
    protected MfkInfo doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());

        final String response = httpHelper.doGet(params2);
        // Null is returned both for no response and for a caught JSONException, so an empty or
        // failed load cannot be told apart from the callback side.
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
            callback.onMfkTransferReceivableTicketsLoaded(result);
        }
    }

    public interface MfkTransferLoadReceivableTicketsCallback {
        void onMfkTransferReceivableTicketsLoaded(MfkInfo result);
    }
}
