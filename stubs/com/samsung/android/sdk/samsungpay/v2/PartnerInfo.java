/*
 * Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2, not served by the
 * registries here): a billing service. Samsung Pay is not supported on this host: the status is
 * "not supported", card lists and payment sheets fail.
 */
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

public class PartnerInfo {

    private final String serviceId;
    private final Bundle data;

    public PartnerInfo(String serviceId, Bundle data) {
        this.serviceId = serviceId;
        this.data = data;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Bundle getData() {
        return data;
    }
}
