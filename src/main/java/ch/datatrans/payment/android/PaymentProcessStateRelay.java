package ch.datatrans.payment.android;

import ch.datatrans.payment.AbstractPaymentProcess;
import ch.datatrans.payment.ProcessStateObserver;

/**
 * Passes the state changes of the underlying process on to the listeners of a {@link PaymentProcessAndroid}.
 */
final class PaymentProcessStateRelay implements ProcessStateObserver {

    private final PaymentProcessAndroid process;

    PaymentProcessStateRelay(PaymentProcessAndroid process) {
        this.process = process;
    }

    @Override
    public void onProcessStateChanged(AbstractPaymentProcess source) {
        for (IPaymentProcessStateListener listener : PaymentProcessAndroid.getStateListeners(process)) {
            listener.paymentProcessStateChanged(process);
        }
    }
}
