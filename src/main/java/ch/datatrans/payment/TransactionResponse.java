package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * A transaction opened for an alias: its id, and whether the user must confirm it on the payment pages.
 */
final class TransactionResponse {

    private final Map<String, String> parameters;

    TransactionResponse(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    String getTransactionId() {
        return parameters.get(ApiMessages.TRANSACTION_ID);
    }

    boolean isRedirectRequired() {
        return Boolean.parseBoolean(parameters.get(ApiMessages.REDIRECT));
    }
}
