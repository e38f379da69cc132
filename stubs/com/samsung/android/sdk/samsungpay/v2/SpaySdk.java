/*
 * Stand-in for the Samsung Pay SDK (com.samsung.android.sdk.samsungpay.v2, not served by the
 * registries here): a billing service. Samsung Pay is not supported on this host: the status is
 * "not supported", card lists and payment sheets fail.
 */
package com.samsung.android.sdk.samsungpay.v2;

public class SpaySdk {

    /** Status: Samsung Pay is not supported on the device. */
    public static final int SPAY_NOT_SUPPORTED = 0;
    /** Error code: the Samsung Pay app is not installed or not ready. */
    public static final int ERROR_SPAY_APP_NOT_READY = -357;

    public enum Brand {
        VISA, MASTERCARD, AMERICANEXPRESS, DISCOVER
    }

    public enum ServiceType {
        INAPP_PAYMENT
    }
}
