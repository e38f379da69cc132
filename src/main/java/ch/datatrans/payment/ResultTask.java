package ch.datatrans.payment;

/**
 * The user has confirmed the payment: wait for the app's completion if it asked for that, else complete.
 */
final class ResultTask implements Runnable {

    private final AbstractPaymentProcess process;

    ResultTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        if (AbstractPaymentProcess.deferredFlagOf(process)) {
            AbstractPaymentProcess.runShowProgress(process, false);
            AbstractPaymentProcess.assignProcessState(process, PaymentProcessState.BEFORE_COMPLETION);
            AbstractPaymentProcess.runNotifyListeners(process);
            return;
        }
        AbstractPaymentProcess.runStartCompletionTask(process);
    }
}
