package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a form answer of the payment service.
 */
final class RawResponse {

    private final Map<String, String> parameters;

    RawResponse(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    Map<String, String> getParameters() {
        return parameters;
    }
}
