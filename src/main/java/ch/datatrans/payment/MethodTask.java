/*
 * Queries the service for the selected payment method's status. It then continues that method's
 * flow on the process, or passes the error code and message to the process's method-not-found
 * handling.
 */
package ch.datatrans.payment;

/**
 * Asks the payment service whether the selected payment method can be used for the payment, then opens its
 * payment pages, or drops the method.
 */
final class MethodTask implements Runnable {

    private final AbstractPaymentProcess process;

    MethodTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        PaymentMethod method = AbstractPaymentProcess.paymentMethodOf(process);
        PaymentMethodType type = method.getType();
        AbstractPaymentProcess.runShowProgress(process, true);
        StatusResponse status = AbstractPaymentProcess.runQueryPaymentMethodStatus(process,
                AbstractPaymentProcess.installationIdOf(process), type);
        // A null status ends the task here with the progress indicator still shown.
        if (status == null) {
            return;
        }
        AbstractPaymentProcess.runShowProgress(process, false);
        Integer errorCode = status.getErrorCode();
        if (errorCode != null) {
            AbstractPaymentProcess.runHandleMethodNotFound(process, errorCode, status.getErrorMessage(), type);
            return;
        }
        // A transaction id from the status answer replaces the process's one only when it is
        // present.
        if (status.getTransactionId() != null) {
            AbstractPaymentProcess.assignTransactionId(process, status.getTransactionId());
        }
        AbstractPaymentProcess.runProcessPaymentMethod(process, method);
    }
}
