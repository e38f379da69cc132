package ch.datatrans.payment;

import ch.datatrans.payment.android.SamsungPayAvailabilityListener;

/**
 * Goes on to the Google Pay check once Samsung Pay's availability is known; without it, Samsung Pay is dropped.
 */
final class SamsungPayAvailabilityHandler implements SamsungPayAvailabilityListener {

    private final AbstractPaymentProcess process;

    SamsungPayAvailabilityHandler(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void onSamsungPayAvailable() {
        AbstractPaymentProcess.runCheckGooglePayAndStart(process);
    }

    @Override
    public void onSamsungPayUnavailable(int reason) {
        if (AbstractPaymentProcess.runHandleMethodNotFound(process, reason, null, PaymentMethodType.SAMSUNG_PAY)) {
            AbstractPaymentProcess.runCheckGooglePayAndStart(process);
        }
    }
}
