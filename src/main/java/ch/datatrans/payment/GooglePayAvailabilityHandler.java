package ch.datatrans.payment;

import ch.datatrans.payment.android.GooglePayAvailabilityListener;

/**
 * Starts the process once Google Pay's availability is known; without it, Google Pay is dropped.
 */
final class GooglePayAvailabilityHandler implements GooglePayAvailabilityListener {

    private final AbstractPaymentProcess process;

    GooglePayAvailabilityHandler(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void onGooglePayAvailable(boolean available) {
        if (available || AbstractPaymentProcess.runHandleMethodNotFound(process, -1, null, PaymentMethodType.GOOGLE_PAY)) {
            AbstractPaymentProcess.runStartProcess(process);
        }
    }
}
