/*
 * A WebView that always keeps a TimeoutWebViewClient installed as its real client. Clients set by
 * callers become that helper's delegate, and getWebViewClient returns the delegate. Loads of URLs
 * matching one of two prefixes are recorded with the helper before loading, and stopLoading
 * cancels the helper's timer first. Timeout and pending-request values pass straight through to
 * the helper's static accessors.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PaymentWebView extends WebView {
    /**
     * The helper receives this view twice, once in each of its constructor's two roles.
     */
    private TimeoutWebViewClient webViewClientHelper = new TimeoutWebViewClient(this, this);

    @Override
    public void stopLoading() {
        // The timer is cancelled before the load is stopped.
        TimeoutWebViewClient.cancelTimerFor(webViewClientHelper);
        super.stopLoading();
    }

    public PaymentWebView(Context context) {
        super(context);

        // This calls the superclass directly, because this class's override would only register
        // the helper as its own delegate.
        super.setWebViewClient(webViewClientHelper);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The helper stays installed; the given client is only stored as its delegate.
        TimeoutWebViewClient.setDelegateFor(webViewClientHelper, client);
    }

    @Override
    public WebViewClient getWebViewClient() {
        // This returns the caller-set delegate, not the helper actually installed on the view.
        return TimeoutWebViewClient.getDelegateOf(webViewClientHelper);
    }

    @Override
    public void loadUrl(String url) {
        // Only URLs with one of the two decoded prefixes are recorded; other URLs load without
        // updating the helper.
        if (isPaymentUrl(url))
            TimeoutWebViewClient.setUrlFor(webViewClientHelper, url);

        super.loadUrl(url);
    }

    /**
     * A null URL yields false instead of throwing.
     */
    static boolean isPaymentUrl(String url) {
        return url != null && (url.startsWith(decryptedStrings[0]) || url.startsWith(decryptedStrings[1]));
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Forwards the URL and pending count to the helper unchanged.
     */
    void notifyRequest(String url, int pending) {
        TimeoutWebViewClient.setPendingFor(webViewClientHelper, url, pending);
    }

    void setTimeout(int timeoutMillis) {
        TimeoutWebViewClient.setTimeoutFor(webViewClientHelper, timeoutMillis);
    }

    int getTimeout() {
        return TimeoutWebViewClient.getTimeoutOf(webViewClientHelper);
    }

    // Encoded string constants, decoded when the class is loaded
    private static final String[] decryptedStrings = {decode(""), decode("")};

    /**
     * This is the same XOR scheme, with five keys cycling by index modulo 5, followed by
     * interning.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 108;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
