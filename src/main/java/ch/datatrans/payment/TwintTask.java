/*
 * Starts a TWINT payment: marks the process as TWINT, shows the wait indicator, asks the payment
 * service for the TWINT status of this installation, then either reports the status's error code
 * or stores its transaction id and opens TWINT for the merchant.
 */
package ch.datatrans.payment;

/**
 * Opens a TWINT transaction at the payment service and hands it to the TWINT app.
 */
final class TwintTask implements Runnable {

    private final AbstractPaymentProcess process;

    TwintTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        AbstractPaymentProcess.assignTwintFlag(process, true);
        AbstractPaymentProcess.runShowProgress(process, true);
        StatusResponse status = AbstractPaymentProcess.runQueryPaymentMethodStatus(process,
                AbstractPaymentProcess.installationIdOf(process), PaymentMethodType.TWINT);
        // A null status ends the task here, before the wait indicator is hidden.
        if (status == null) {
            return;
        }
        AbstractPaymentProcess.runShowProgress(process, false);
        Integer errorCode = status.getErrorCode();
        if (errorCode != null) {
            AbstractPaymentProcess.runHandleMethodNotFound(process, errorCode, status.getErrorMessage(),
                    PaymentMethodType.TWINT);
            return;
        }
        AbstractPaymentProcess.assignTransactionId(process, status.getTransactionId());
        ((PaymentProcess) process).startTwint(status.getMerchantName());
    }
}
