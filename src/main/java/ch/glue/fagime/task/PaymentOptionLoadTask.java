/*
 * Loads the payment options offered to a ticketing user and delivers them to a callback on the
 * main thread. doInBackground assembles multi-valued request parameters: a list of payment
 * providers, the user's email and installation id, the device id and model, and the app version.
 * It sends them with doGetMulti and parses the reply. onPostExecute passes the list on, or null
 * when the request returned nothing or the request or parsing threw.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.SamsungPayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentOptionLoadTask extends AsyncTask<String, Void, List<PaymentOption>> {

    protected static final String TAG = PaymentOptionLoadTask.class.getSimpleName();

    private PaymentOptionLoadCallback callback;
    /**
     * Held strongly for the task's lifetime and used on the background thread for the device id,
     * the package lookup and the provider check.
     */
    private Context context;
    private User user;

    public interface PaymentOptionLoadCallback {
        void onPaymentOptionsLoaded(List<PaymentOption> paymentOptions);
    }

    public PaymentOptionLoadTask(Context context, PaymentOptionLoadCallback callback, User user) {
        super();
        this.context = context;
        this.callback = callback;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<PaymentOption> doInBackground(String... params) {
        // Each key maps to a list so that provider can carry several values; every other key holds
        // a single-element list.
        Map<String, List<String>> postData = new HashMap<>();

        List<String> providers = new ArrayList<>();
        providers.add("datatrans");
        providers.add("datatrans2");
        providers.add("datatranstwint");
        providers.add("datatransreka");
        // Conditionally appends one more provider to the list; the final argument is passed as
        // false.
        SamsungPayHelper.addSamsungPayProviderIfAvailable(context, providers, false);

        postData.put("provider", providers);
        // user must be non-null here; these lines run outside the try below, so an exception from
        // them is not turned into a null result.
        postData.put("email", Collections.singletonList(user.getEmail()));
        postData.put("installationId", Collections.singletonList(user.getRegistrationId()));
        postData.put("id", Collections.singletonList(Device.AndroidId(context)));
        postData.put("deviceType", Collections.singletonList(Device.Model()));
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flag 0 asks for no extra package details, since only versionName is needed; if the
            // lookup fails, the version parameter is simply left out.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            postData.put("version", Collections.singletonList(versionName));
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Failed to get app version name from package info", e);
        }

        HttpHelper httpHelper = new HttpHelper("https://backend.transit.example/webplattform/mobile/geo/ticket/transaction/methods");
        try {
            String json = httpHelper.doGetMulti(postData);
            if (json == null) {
                return null;
            }
            return JsonHelper.parsePaymentOptions(json);
        } catch (Exception e) {
            Logger.e(TAG, "Error in " + PaymentOptionLoadTask.class.getSimpleName(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<PaymentOption> paymentOptions) {
        callback.onPaymentOptionsLoaded(paymentOptions);
    }
}
