/*
 * Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2, not served by the
 * registries here): a billing service. Samsung Pay is not supported on this host: the status is
 * "not supported", card lists and payment sheets fail.
 */
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public abstract class SheetControl {

    private final String controlId;

    SheetControl(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }
}
