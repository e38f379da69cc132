/*
 * Stand-in for Google Pay (com.google.android.gms.wallet, play-services-wallet, not served by the
 * registries here): a billing service. Google Pay is never ready on this host and every payment sheet
 * fails as unavailable.
 */
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
