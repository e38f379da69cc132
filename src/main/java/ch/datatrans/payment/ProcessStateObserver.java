package ch.datatrans.payment;

/**
 * A {@link PaymentListener} that a platform layer registers to relay the state changes of its process.
 */
public interface ProcessStateObserver extends PaymentListener {
}
