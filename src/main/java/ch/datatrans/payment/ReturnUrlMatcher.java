package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields returned by an authorization: the transaction id, the alias, if one was registered, and all
 * fields for the app.
 */
final class ReturnUrlMatcher {

    private final Map<String, String> parameters;

    ReturnUrlMatcher(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    String getTransactionId() {
        return parameters.get(ApiMessages.TRANSACTION_ID);
    }

    String getAlias() {
        return parameters.get(ApiMessages.ALIAS);
    }

    Map<String, String> getParameters() {
        return parameters;
    }
}
