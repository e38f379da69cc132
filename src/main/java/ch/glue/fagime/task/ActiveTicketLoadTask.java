/*
 * Loads the user's active or archived mobile tickets in the background. It sends a GET request
 * with user and device identifiers and parses the JSON reply into a MobileTicketContainer. The
 * result and the archived flag are then handed to the callback on the main thread.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.MobileTicketContainer;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;

public class ActiveTicketLoadTask extends AsyncTask<String, Void, MobileTicketContainer> {

    protected static final String TAG = ActiveTicketLoadTask.class.getSimpleName();

    private Context context;
    /**
     * Picks the endpoint in doInBackground and is passed back to the callback, so the caller knows
     * which list arrived.
     */
    private boolean archived = false;
    private User user;
    private HttpHelper hh;
    /**
     * Filled once in doInBackground. An AsyncTask can execute only once, so stale values are never
     * carried over.
     */
    private HashMap<String, String> paramMap;
    private TicketLoadCallback tlc;

    public interface TicketLoadCallback {
        void onTicketsLoaded(MobileTicketContainer mobileTicketContainer, boolean archived);
    }

    public ActiveTicketLoadTask(Context ctx, boolean archived, TicketLoadCallback loadCallback, User user) {
        this.context = ctx;
        this.archived = archived;
        this.paramMap = new HashMap<>();
        tlc = loadCallback;
        this.user = user;
    }

    @Override
    protected void onPostExecute(MobileTicketContainer result) {
        // The result is null after any request or parsing failure, so the callback must handle
        // null.
        tlc.onTicketsLoaded(result, archived);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected MobileTicketContainer doInBackground(String... strings) {
        // The execute arguments are ignored. Every parameter comes from the user and the device.
        paramMap.put("email", user.getEmail());
        paramMap.put("installationId", user.getRegistrationId());
        paramMap.put("id", Device.AndroidId(context));
        paramMap.put("deviceType", Device.Model());
        paramMap.put("version", Device.OsVersion());

        if (archived) {
            hh = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/ticket/tickets/archived");
        } else {
            hh = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/ticket/tickets/list");
        }
        try {
            String response = hh.doGet(paramMap);
            Logger.d(TAG, "response is:" + response);
            return JsonHelper.parseMobileTicketContainer(response);

        } catch (Exception e) {
            // Any exception, including a parse failure, is logged and turned into a null result.
            Logger.e(TAG, "", e);
            return null;
        }
    }
}
