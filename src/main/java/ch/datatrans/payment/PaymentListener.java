package ch.datatrans.payment;

/**
 * Notified whenever the state of a payment process changes.
 */
public interface PaymentListener {

    void onProcessStateChanged(AbstractPaymentProcess process);
}
