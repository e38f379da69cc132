/*
 * Stand-in for Google Pay (com.google.android.gms.wallet, play-services-wallet, not served by the
 * registries here): a billing service. Google Pay is never ready on this host and every payment sheet
 * fails as unavailable.
 */
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class IsReadyToPayRequest {

    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    /** @return the request, or null if the text is not a JSON object */
    public static IsReadyToPayRequest fromJson(String json) {
        try {
            new JSONObject(json);
            return new IsReadyToPayRequest(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String toJson() {
        return json;
    }
}
