package ch.datatrans.payment.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.TimerTask;

/**
 * A page took too long: stops loading it and reports a timeout to the web view's client, on the main thread.
 */
final class TimeoutTask extends TimerTask {

    private final TimeoutWebViewClient client;

    TimeoutTask(TimeoutWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        TimeoutWebViewClient.getHandler(client).post(new Runnable() {
            @Override
            public void run() {
                String url = TimeoutWebViewClient.getCurrentUrl(client);
                if (url != null) {
                    WebView view = TimeoutWebViewClient.getWebView(client);
                    client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, null, url);
                }
            }
        });
    }
}
