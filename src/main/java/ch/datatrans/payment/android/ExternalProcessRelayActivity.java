/*
 * Started either with a return address as intent data, which goes to the payment process before
 * the activity finishes, or with extras. Extras are told apart by the type of their value, not by
 * their key: a String is a page address opened in a custom tab, and otherwise a Payment starts the
 * Google Pay sheet. With neither, the activity just finishes.
 */
package ch.datatrans.payment.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import ch.datatrans.payment.GooglePayConfig;
import ch.datatrans.payment.Payment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;

import org.json.JSONException;

/**
 * Runs the parts of a payment that leave the app: a payment page in a custom tab (its return address comes
 * back to this activity), or the Google Pay sheet. The outcome goes back to the running process.
 */
public class ExternalProcessRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getData() != null) {
            returned(intent.getData());
            return;
        }
        Bundle extras = intent.getExtras();
        String url = null;
        GooglePayConfig googlePayConfig = null;
        Payment payment = null;
        boolean testing = false;
        if (extras != null) {
            // When several extras have the same type, the last one met in key-set order wins; a
            // Boolean is the testing flag.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    url = (String) value;
                } else if (value instanceof GooglePayConfig) {
                    googlePayConfig = (GooglePayConfig) value;
                } else if (value instanceof Payment) {
                    payment = (Payment) value;
                } else if (value instanceof Boolean) {
                    testing = (Boolean) value;
                }
            }
        }
        if (url != null) {
            // The activity finishes at once; the page's return address comes back later as intent
            // data, handled in onCreate or onNewIntent.
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
            finish();
        } else if (payment != null) {
            startGooglePay(googlePayConfig, payment, testing);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A return address delivered to a running instance is handled as in onCreate; intents
        // without data are ignored.
        if (intent.getData() != null) {
            returned(intent.getData());
        }
    }

    private void returned(Uri data) {
        PaymentProcessDelegate.handleWebCallbackUrl(data.toString());
        finish();
    }

    private void startGooglePay(GooglePayConfig config, Payment payment, boolean testing) {
        GooglePayClientProvider provider = new GooglePayClientProvider(config);
        PaymentDataRequest request;
        try {
            // The total is the amount divided by 100 with two decimals and a dot: 1250 gives 12.5,
            // formatted as "12.50" under Locale.ROOT whatever the device locale.
            request = PaymentDataRequest.fromJson(provider.getBaseRequest()
                    .put("allowedPaymentMethods", new org.json.JSONArray().put(provider.getPaymentMethod()))
                    .put("transactionInfo", new org.json.JSONObject()
                            .put("totalPriceStatus", "FINAL")
                            .put("totalPrice", String.format(java.util.Locale.ROOT, "%.2f", payment.getAmount() / 100.0))
                            .put("currencyCode", payment.getCurrencyCode()))
                    .toString());
        } catch (JSONException e) {
            // A request that cannot be built is reported as DEVELOPER_ERROR, and the activity ends
            // without showing the sheet.
            PaymentProcessDelegate.onGooglePayAborted(CommonStatusCodes.DEVELOPER_ERROR);
            finish();
            return;
        }
        // The listener runs when the sheet ends; an ApiException from getResult passes its status
        // code on, and the activity finishes either way.
        provider.createPaymentsClient(this, testing).loadPaymentData(request).addOnCompleteListener(task -> {
            try {
                PaymentData data = task.getResult(ApiException.class);
                PaymentProcessDelegate.onGooglePayFinished(data.toJson());
            } catch (ApiException e) {
                PaymentProcessDelegate.onGooglePayAborted(e.getStatusCode());
            }
            finish();
        });
    }
}
