package ch.datatrans.payment.android;

/**
 * Told how the Google Pay sheet ended: with a payment token, or aborted with an error code.
 */
public interface GooglePayPaymentListener {

    void onGooglePayProcessFinished(String token);

    void onGooglePayProcessAborted(int errorCode);
}
