/*
 * Asks Google Pay whether the device can pay, using a request built from the config's base request
 * plus one allowed payment method. The answer arrives asynchronously through a listener. A request
 * that cannot be parsed is reported as unavailable at once. Otherwise the payments client's
 * completion task is routed through a callback object back into the private result handler. That
 * handler reports either the task's boolean or false.
 */
package ch.datatrans.payment.android;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import ch.datatrans.payment.GooglePayConfig;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayAvailabilityChecker {
    // Encoded string constants, decoded when the class is loaded
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    /**
     * Fields are set once in the constructor and reused for every availability check.
     */
    private final Activity activity;
    private final GooglePayClientProvider clientProvider;
    private final boolean testingEnabled;

    public GooglePayAvailabilityChecker(GooglePayConfig config, Activity activity, boolean testingEnabled) {
        this.clientProvider = new GooglePayClientProvider(config);
        this.activity = activity;
        this.testingEnabled = testingEnabled;
    }

    /**
     * Each character is XORed with one of five keys, chosen by its index modulo 5. For example,
     * index 7 uses the key for 7 % 5 = 2. Applying the same XOR again restores the input, and the
     * result is interned.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 110;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    public void isGooglePayAvailable(GooglePayAvailabilityListener listener) {
        // The JSON object is serialized and parsed back into the Google Pay request type.
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(buildPaymentRequestJson().toString());
        // A null parse result is answered synchronously with false, and the payments client is
        // never created.
        if (request == null) {
            listener.onGooglePayAvailable(false);
            return;
        }

        // A new payments client is created per check, with the testing flag picking its
        // environment. The completion callback is given this checker and the listener so it can
        // hand the task back.
        clientProvider.createPaymentsClient(activity, testingEnabled).isReadyToPay(request)
                .addOnCompleteListener(new GooglePayAvailabilityCallback(this, listener));
    }

    private JSONObject buildPaymentRequestJson() {
        JSONObject isReadyToPayRequest = null;
        try {
            isReadyToPayRequest = clientProvider.getBaseRequest();
            // The allowed-methods array holds exactly one entry, the provider's payment method.
            final JSONArray allowedPaymentMethods = new JSONArray().put(clientProvider.getPaymentMethod());
            isReadyToPayRequest.put(STRINGS[2], allowedPaymentMethods);
            return isReadyToPayRequest;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isReadyToPayRequest;
    }

    /**
     * getResult rethrows a failure of type ApiException. Such a failure is logged with its status
     * code and reported as false, so on these paths the listener gets one answer per check.
     */
    private void handleAvailabilityResult(@NonNull Task<Boolean> task, GooglePayAvailabilityListener listener) {
        try {
            boolean isPayable = task.getResult(ApiException.class);

            listener.onGooglePayAvailable(isPayable);
        } catch (ApiException exception) {
            Log.d(STRINGS[0], STRINGS[1] +
                    exception.getStatusCode());
            listener.onGooglePayAvailable(false);
        }
    }

    /**
     * A package-level static bridge, so code outside this class can invoke the private handler.
     */
    static void dispatchAvailabilityResult(GooglePayAvailabilityChecker checker, Task<Boolean> task,
                                           GooglePayAvailabilityListener listener) {
        checker.handleAvailabilityResult(task, listener);
    }

}
