/*
 * Keeps its own copy of the decoded answer fields, so later changes to the caller's map do not
 * reach it, and reads the alias field from that copy.
 */
package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * The alias the payment service holds for a registration.
 */
final class AliasResponse {

    private final Map<String, String> parameters;

    AliasResponse(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    String getAlias() {
        return parameters.get(ApiMessages.ALIAS);
    }
}
