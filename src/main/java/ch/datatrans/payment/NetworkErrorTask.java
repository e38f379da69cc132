package ch.datatrans.payment;

/**
 * Reports a network error of the payment pages to the platform layer, which may retry.
 */
final class NetworkErrorTask implements Runnable {

    private final AbstractPaymentProcess process;

    NetworkErrorTask(AbstractPaymentProcess process) {
        this.process = process;
    }

    @Override
    public void run() {
        AbstractPaymentProcess.runShowProgress(process, false);
        AbstractPaymentProcess.runNotifyNetworkError(process, true);
    }
}
