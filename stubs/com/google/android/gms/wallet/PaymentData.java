/*
 * Stand-in for Google Pay (com.google.android.gms.wallet, play-services-wallet, not served by the
 * registries here): a billing service. Google Pay is never ready on this host and every payment sheet
 * fails as unavailable.
 */
package com.google.android.gms.wallet;

public final class PaymentData {

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
