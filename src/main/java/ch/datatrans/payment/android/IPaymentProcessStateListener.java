package ch.datatrans.payment.android;

/**
 * Notified by a {@link PaymentProcessAndroid} whenever its state changes.
 */
public interface IPaymentProcessStateListener {

    void paymentProcessStateChanged(PaymentProcessAndroid paymentProcess);
}
