/*
 * Runs one SMS-registration request on a background thread and hands the parsed reply to a
 * callback on the main thread. The Operation given to the constructor fixes both the endpoint URL
 * and how the positional arguments passed to execute() are mapped to request parameters. The same
 * Operation also decides how the JSON reply is parsed. The user, context and operation fields are
 * read from the worker thread while the request parameters are built.
 */
package ch.glue.fagime.task.smsregistration;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.smsregistration.PhoneNumber;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.Device;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SmsRegisterTask extends AsyncTask<String, Void, MobileResponse> {

    private static final String TAG = SmsRegisterTask.class.getSimpleName();

    private final HttpHelper httpHelper;
    private final User user;
    private final Context context;
    private final SmsRegisterCallback callback;
    private Operation operation;

    public SmsRegisterTask(User user, Context context, SmsRegisterCallback callback, Operation operation) {
        this.user = user;
        this.context = context;
        this.callback = callback;
        this.operation = operation;

        // The URL is bound once here, so each task instance talks to exactly one endpoint; a
        // different operation needs a new task.
        this.httpHelper = new HttpHelper(operation.getUrl());
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected MobileResponse doInBackground(String... params) {
        // The varargs are the values passed to execute(); their meaning depends on the operation,
        // as mapped in createParamMap.
        String response = httpHelper.doGet(createParamMap(params));

        Logger.d(TAG, "Response: " + response);

        // A null HTTP response is not parsed and reaches the callback as null, so callers must
        // treat null as a failed request.
        return response != null ? parseMobileResponse(response) : null;
    }

    @Override
    protected void onPostExecute(MobileResponse result) {
        // A null callback is allowed; the result is then simply dropped.
        if (callback != null) {
            callback.onResponseReceived(result);
        }
    }

    @NonNull
    private Map<String, String> createParamMap(String[] params) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("email", user.getEmail());
        paramMap.put("installationId", user.getRegistrationId());
        paramMap.put("id", Device.AndroidId(context));
        paramMap.put("deviceType", Device.Model());
        paramMap.put("version", Device.OsVersion());

        // The number of execute() arguments each operation needs: START_REGISTRATION reads two
        // (mobile number, then force flag, e.g. execute(number, "false")), the others read one.
        // Passing fewer throws ArrayIndexOutOfBoundsException on the worker thread.
        switch (operation) {
            case START_REGISTRATION:
                paramMap.put("mobilenbr", params[0]);
                paramMap.put("force", params[1]);
                break;
            case VALIDATE_SMS:
                paramMap.put("smscode", params[0]);
                break;
            case CHECK_STATUS:
            case UNREGISTER:
                paramMap.put("mobilenbr", params[0]);
                break;
            default:
                break;
        }

        return paramMap;
    }

    @Nullable
    private MobileResponse parseMobileResponse(String response) {
        MobileResponse result;
        // Only VALIDATE_SMS hands readMobileResponse a PhoneNumber instance; the other operations
        // pass null as the second argument.
        switch (operation) {
            case START_REGISTRATION:
            case UNREGISTER:
            case CHECK_STATUS:
                result = JsonHelper.readMobileResponse(response, null);
                break;

            case VALIDATE_SMS:
                result = JsonHelper.readMobileResponse(response, new PhoneNumber());
                break;

            default:
                result = null;
        }

        return result;
    }

    /**
     * Each constant carries its fixed endpoint, which the constructor passes to HttpHelper.
     */
    public enum Operation {
        START_REGISTRATION("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/registration/start"),
        UNREGISTER("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/registration/unregister"),
        VALIDATE_SMS("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/registration/validate"),
        CHECK_STATUS("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/registration/checkstatus");

        private String url;

        Operation(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Called on the main thread with the parsed response, or with null when no response arrived or
     * no parse case matched.
     */
    public interface SmsRegisterCallback {
        void onResponseReceived(MobileResponse response);
    }
}
