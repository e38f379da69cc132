package ch.datatrans.payment.android;

/**
 * Told how the Samsung Pay sheet ended: with the payment credential, or aborted with an error code.
 */
public interface SamsungPayPaymentListener {

    void onSamsungPayProcessFinished(String paymentCredential);

    void onSamsungPayProcessAborted(int errorCode);
}
