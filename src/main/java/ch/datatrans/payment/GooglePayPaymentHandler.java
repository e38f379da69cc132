package ch.datatrans.payment;

import ch.datatrans.payment.android.GooglePayPaymentListener;

/**
 * Takes the payment token of the GooglePay sheet and completes the payment with it; an aborted sheet fails the
 * process with its error code.
 */
final class GooglePayPaymentHandler implements GooglePayPaymentListener {

    private final AbstractPaymentProcess process;

    GooglePayPaymentHandler(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void onGooglePayProcessFinished(String token) {
        AbstractPaymentProcess.runShowProgress(process, false);
        AbstractPaymentProcess.assignAliasMethod(process, new AliasPaymentMethod(PaymentMethodType.GOOGLE_PAY, token));
        AbstractPaymentProcess.runProceed(process);
    }

    @Override
    public void onGooglePayProcessAborted(int errorCode) {
        AbstractPaymentProcess.runShowProgress(process, false);
        AbstractPaymentProcess.runHandleError(process, process.createBusinessException(errorCode, PaymentMethodType.GOOGLE_PAY));
    }
}
