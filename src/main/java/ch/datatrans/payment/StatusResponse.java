package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The status of a payment method for a payment: the transaction opened for it, or the error why the method cannot be used.
 */
final class StatusResponse {

    private final Map<String, String> parameters;

    StatusResponse(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    String getTransactionId() {
        return parameters.get(ApiMessages.TRANSACTION_ID);
    }

    String getMerchantName() {
        return parameters.get(ApiMessages.MERCHANT_NAME);
    }

    String getErrorMessage() {
        return parameters.get(ApiMessages.ERROR_MESSAGE);
    }

    Integer getErrorCode() {
        String code = parameters.get(ApiMessages.ERROR_CODE);
        return code == null ? null : Integer.valueOf(code);
    }
}
