package ch.datatrans.payment.android;

/**
 * Shows or hides the wait indicator on the main thread.
 */
final class ShowProgressTask implements Runnable {

    private final PaymentProcessDelegate delegate;
    private final boolean show;

    ShowProgressTask(PaymentProcessDelegate delegate, boolean show) {
        this.delegate = delegate;
        this.show = show;
    }

    @Override
    public void run() {
        delegate.setProcessing(show);
    }
}
