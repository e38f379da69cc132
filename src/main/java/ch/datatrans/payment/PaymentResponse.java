/*
 * Wraps the form fields the payment service returned. They are copied at construction, so later
 * changes to the caller's map do not show here.
 */
package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The payment service's answer to an authorization or an alias registration.
 */
final class PaymentResponse {

    private final Map<String, String> parameters;

    PaymentResponse(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    String getAlias() {
        // Null when the answer carries no alias field.
        return parameters.get(ApiMessages.ALIAS);
    }

    String getTransactionId() {
        return parameters.get(ApiMessages.TRANSACTION_ID);
    }
}
