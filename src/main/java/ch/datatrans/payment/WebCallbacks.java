package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The addresses the payment pages return to on success, error and cancel, and the reading of those returns.
 * They lie under the app's callback scheme, if it has one.
 */
public class WebCallbacks {

    private final String successUrl;
    private final String errorUrl;
    private final String cancelUrl;

    public WebCallbacks(String appCallbackScheme, boolean testing) {
        String base = appCallbackScheme != null ? appCallbackScheme + "://payment/" : "https://payment.invalid/";
        if (testing) {
            base += "test/";
        }
        successUrl = base + "success";
        errorUrl = base + "error";
        cancelUrl = base + "cancel";
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    /**
     * @return whether the address is one of the three return addresses
     */
    public boolean canHandleUrl(String url) {
        return url != null && (url.startsWith(successUrl) || url.startsWith(errorUrl) || url.startsWith(cancelUrl));
    }

    /**
     * Reads the fields of a return address and hands the outcome to the sink.
     */
    public void handleUrl(String url, PaymentEventSink sink) {
        int query = url.indexOf('?');
        Map<String, String> fields = query < 0 ? new HashMap<String, String>() : ApiMessages.decode(url.substring(query + 1));
        String transactionId = fields.get(ApiMessages.TRANSACTION_ID);
        if (url.startsWith(cancelUrl)) {
            sink.onCancel();
        } else if (url.startsWith(errorUrl)) {
            String code = fields.get(ApiMessages.ERROR_CODE);
            PaymentMethodType type = PaymentMethodType.fromIdentifier(fields.get(ApiMessages.PAYMENT_METHOD));
            sink.onError(new BusinessException(fields.get(ApiMessages.ERROR_MESSAGE),
                    code == null ? -1 : Integer.parseInt(code), type, transactionId), fields, transactionId);
        } else {
            sink.onSuccess(transactionId, fields.get(ApiMessages.PAYMENT_METHOD), fields.get(ApiMessages.ALIAS),
                    fields.get(ApiMessages.CARD_NUMBER), toInteger(fields.get(ApiMessages.EXPIRY_MONTH)),
                    toInteger(fields.get(ApiMessages.EXPIRY_YEAR)), fields.get(ApiMessages.CARD_HOLDER), fields);
        }
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }
}
