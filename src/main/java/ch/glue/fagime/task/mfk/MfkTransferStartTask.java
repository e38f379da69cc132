/*
 * Starts sending a ticket to another person on a worker thread and returns the resulting transfer
 * state as MfkInfo on the UI thread. The constructor fixes the user, the recipient identifier held
 * in plusId and the ticket id. doInBackground sends email, installationId, plusId and ticketId in
 * one GET through HttpHelper, and JsonHelper.parseMfkInfo reads the reply for the callback.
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

public class MfkTransferStartTask extends AsyncTask<String, Void, MfkInfo> {
    private static final String TAG = MfkTransferStartTask.class.getSimpleName();
    private final MfkTransferStartCallback callback;
    private final User user;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/mkf/transfer");
    private final Activity activity;
    private final String plusId;
    private final long ticketId;

    @Override
    protected void onPreExecute() {
    }

    public MfkTransferStartTask(MfkTransferStartCallback callback, User user, Activity activity, String plusId, long ticketId) {
        this.callback = callback;
        this.user = user;
        this.activity = activity;
        this.plusId = plusId;
        this.ticketId = ticketId;
    }

    /**
     * The user must be non-null. plusId is put into the map as given. The ticket id is sent as
     * decimal text, so 1234 becomes "1234".
     */
    @Override
    protected MfkInfo doInBackground(String... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        params2.put("email", user.getEmail());
        params2.put("installationId", user.getRegistrationId());
        params2.put("plusId", plusId);
        params2.put("ticketId", Long.toString(ticketId));

        final String response = httpHelper.doGet(params2);
        // Null covers both no response and a parse failure. The exception is only printed, so the
        // listener sees just the null.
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
            callback.onMfkTransferStarted(result);
        }
    }

    public interface MfkTransferStartCallback {
        void onMfkTransferStarted(MfkInfo result);
    }
}
