package ch.datatrans.payment;

/**
 * Completes the payment in the background: authorization, then the COMPLETED state.
 */
final class CompleteTask implements Runnable {

    private final AbstractPaymentProcess process;

    CompleteTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        AbstractPaymentProcess.assignProcessState(process, PaymentProcessState.IN_COMPLETION);
        AbstractPaymentProcess.runNotifyListeners(process);
        AbstractPaymentProcess.runFinishProcess(process);
    }
}
