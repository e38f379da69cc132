/*
 * Requests price information for rebuying a ticket product and returns it through a callback on
 * the main thread. The caller passes email, installation id and product id as the three execute
 * arguments. These are combined with the device id, model and OS version into one GET request, and
 * the reply is parsed into a PriceInfo. Null is delivered when the request or parsing throws.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;

public class RebuyTicketTask extends AsyncTask<String, Void, PriceInfo> {
    private static final String TAG = RebuyTicketTask.class.getSimpleName();
    private Context context;
    private RebuyCallback callback;

    public interface RebuyCallback {
        void onRebuyFinished(PriceInfo priceInfo);
    }

    public RebuyTicketTask(Context context, RebuyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(PriceInfo priceInfo) {
        callback.onRebuyFinished(priceInfo);
    }

    @Override
    protected PriceInfo doInBackground(String... params) {
        Logger.d(TAG, "send request to list tickets" + params);
        // The arguments are positional; fewer than three strings throws here, outside the try, so
        // the task fails instead of returning null.
        String email = params[0];
        String installationId = params[1];
        String productId = params[2];
        Logger.d(TAG, "Ticket id is:" + productId);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("email", email);
        postData.put("installationId", installationId);
        postData.put("id", Device.AndroidId(context));
        postData.put("deviceType", Device.Model());
        // Here version carries the OS version, whereas the payment option request sends the app
        // version under the same name.
        postData.put("version", Device.OsVersion());
        postData.put("productId", productId);

        HttpHelper httpHelper = new HttpHelper("https://backend.transit.example/webplattform/mobile/geo/ticket/info");
        try {
            String json = httpHelper.doGet(postData);
            Logger.d(TAG, "response is:" + json);
            // The reply is parsed even when it is null; whatever parsePriceInfo throws is caught
            // below and ends as a null result.
            return JsonHelper.parsePriceInfo(json);
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return null;
    }
}
