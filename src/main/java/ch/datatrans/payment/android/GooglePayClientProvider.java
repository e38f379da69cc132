/*
 * Supplies the Google Pay pieces that ExternalProcessRelayActivity combines: a client for the test
 * or production environment, a base request for API version 2.0, and a CARD payment method. The
 * card networks come from the configuration's supported types, each written as its enum constant
 * name.
 */
package ch.datatrans.payment.android;

import android.app.Activity;

import ch.datatrans.payment.GooglePayConfig;
import ch.datatrans.payment.PaymentMethodType;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Google Pay client and the parts of its requests: the API version and the card payment method
 * with the networks of the configuration.
 */
final class GooglePayClientProvider {

    private final GooglePayConfig config;

    GooglePayClientProvider(GooglePayConfig config) {
        this.config = config;
    }

    PaymentsClient createPaymentsClient(Activity activity, boolean testing) {
        int environment = testing ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION;
        return Wallet.getPaymentsClient(activity, new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
    }

    JSONObject getBaseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    JSONObject getPaymentMethod() throws JSONException {
        JSONArray networks = new JSONArray();
        // Without a configuration the list of networks stays empty and is still sent as
        // allowedCardNetworks.
        if (config != null) {
            for (PaymentMethodType type : config.getSupportedNetworks()) {
                networks.put(type.name());
            }
        }
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", networks);
        return new JSONObject().put("type", "CARD").put("parameters", parameters);
    }
}
