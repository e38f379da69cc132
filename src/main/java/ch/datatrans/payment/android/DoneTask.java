/*
 * Takes the payment pages away by calling showWebView with a null view and no handler, so at once,
 * then clears the delegate's web view so that LoadUrlTask creates a new one for the next page.
 */
package ch.datatrans.payment.android;

/**
 * The payment pages are done: takes them off the screen.
 */
final class DoneTask implements Runnable {

    private final PaymentProcessDelegate delegate;
    private final String paymentMethodTypeIdentifier;

    DoneTask(PaymentProcessDelegate delegate, String paymentMethodTypeIdentifier) {
        this.delegate = delegate;
        this.paymentMethodTypeIdentifier = paymentMethodTypeIdentifier;
    }

    @Override
    public void run() {
        delegate.logDebug(paymentMethodTypeIdentifier);
        PaymentProcessDelegate.getDisplayContext(delegate).showWebView(null, null);
        PaymentProcessDelegate.setWebView(delegate, null);
    }
}
