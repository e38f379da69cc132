package ch.datatrans.payment;

import ch.datatrans.payment.android.SamsungPayPaymentListener;

/**
 * Takes the payment token of the SamsungPay sheet and completes the payment with it; an aborted sheet fails the
 * process with its error code.
 */
final class SamsungPayPaymentHandler implements SamsungPayPaymentListener {

    private final AbstractPaymentProcess process;

    SamsungPayPaymentHandler(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void onSamsungPayProcessFinished(String token) {
        AbstractPaymentProcess.runShowProgress(process, false);
        AbstractPaymentProcess.assignAliasMethod(process, new AliasPaymentMethod(PaymentMethodType.SAMSUNG_PAY, token));
        AbstractPaymentProcess.runProceed(process);
    }

    @Override
    public void onSamsungPayProcessAborted(int errorCode) {
        AbstractPaymentProcess.runShowProgress(process, false);
        AbstractPaymentProcess.runHandleError(process, process.createBusinessException(errorCode, PaymentMethodType.SAMSUNG_PAY));
    }
}
