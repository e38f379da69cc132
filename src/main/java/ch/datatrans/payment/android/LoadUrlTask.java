/*
 * Shows one payment page: does nothing once the process is cancelled, otherwise reuses the
 * delegate's web view or creates and stores one, logs the method identifier and code, puts the
 * view in the dialog at once, then loads the page.
 */
package ch.datatrans.payment.android;

/**
 * Loads a payment page (posting the form, if there is one) in the payment web view, on the main thread.
 */
final class LoadUrlTask implements Runnable {

    private final PaymentProcessDelegate delegate;
    private final String methodIdentifier;
    private final int methodCode;
    private final String url;
    private final byte[] postData;

    LoadUrlTask(PaymentProcessDelegate delegate, String methodIdentifier, int methodCode, String url, byte[] postData) {
        this.delegate = delegate;
        this.methodIdentifier = methodIdentifier;
        this.methodCode = methodCode;
        this.url = url;
        this.postData = postData;
    }

    @Override
    public void run() {
        if (PaymentProcessDelegate.isCancelled(delegate)) {
            return;
        }
        PaymentWebView webView = PaymentProcessDelegate.getWebView(delegate);
        if (webView == null) {
            webView = PaymentProcessDelegate.setWebView(delegate, PaymentProcessDelegate.createWebView(delegate));
        }
        delegate.logDebug(methodIdentifier + " " + methodCode);
        PaymentProcessDelegate.getDisplayContext(delegate).showWebView(webView, null);
        // With post data the page is requested by POST with that body; otherwise a plain GET.
        if (postData != null) {
            webView.postUrl(url, postData);
        } else {
            webView.loadUrl(url);
        }
    }
}
