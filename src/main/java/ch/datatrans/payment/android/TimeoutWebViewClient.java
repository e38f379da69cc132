/*
 * Wraps another WebViewClient, forwarding each callback to it when one is set, and adds a load
 * timeout plus an optional script run after pages finish. onPageStarted or setUrl records the URL
 * being watched and schedules a TimeoutTask on a fresh Timer. The timer is cancelled when that URL
 * finishes, or on a load error, an SSL error or an HTTP auth request. Package code sets the
 * timeout, delegate, URL and pending script through the static helpers, and reads state back
 * through them.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.valdelia.RatioFormat;

import java.util.Timer;

/**
 * A {@link WebViewClient} which adds a timeout to the loading of pages in a {@link WebView}.
 */
class TimeoutWebViewClient extends WebViewClient {

	private WebView webView;
	private WebViewClient delegate;
	private String currentUrl;
	private Handler handler;
	/**
	 * Zero or a negative value disables the timer entirely.
	 */
	private int timeoutMillis;
	private Timer timer;
	/**
	 * Null means no script runs after a page finishes. Once set, the script stays, so it runs
	 * after every later page finish until it is replaced.
	 */
	private String pendingScript;
	/**
	 * Passed to RatioFormat.formatRatio; on API 19 and up it is also used as the width.
	 */
	private int pendingSize;

	TimeoutWebViewClient(final PaymentWebView owner, final WebView webView) {
		super();

		this.owner = owner;
		this.webView = webView;
		// The Handler binds to the Looper of the thread that builds this client, so construction
		// needs a thread with a Looper, such as the main thread.
		handler = new Handler();
	}

	final PaymentWebView owner;
	private static final String scriptPrefix;

	static {
		scriptPrefix = decode("");
	}

	// XORs each character with a five-character rolling key
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			char key;
			switch (i % 5) {
				case 0:
					key = 0x0D;
					break;
				case 1:
					key = 'H';
					break;
				case 2:
					key = 'V';
					break;
				case 3:
					key = ',';
					break;
				default:
					key = 'L';
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		cancelTimer();

		if (delegate != null) {
			delegate.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public synchronized void onPageFinished(final WebView view, final String url) {
		// Only the finish of the watched URL, or of that URL plus a fragment, stops the timer; a
		// finish for any other page leaves it running.
		if (TimeoutWebViewClient.this.urlMatches(currentUrl, url)) {
			currentUrl = null;
			cancelTimer();
		}
		if (pendingScript != null) {
			final float density = TimeoutWebViewClient.this.webView.getContext().getResources().getDisplayMetrics().density;
			float width;
			// Below API 19 the width is the view's width in density-independent units; for
			// example, 1080 px at density 3.0 gives 360.
			if (Build.VERSION.SDK_INT >= 19) {
				width = pendingSize;
			} else {
				width = TimeoutWebViewClient.this.webView.getWidth() / density;
			}
			final String script = RatioFormat.formatRatio(pendingSize, width, pendingScript);
			// evaluateJavascript exists only from API 19, so older versions run the script by
			// loading it behind a fixed prefix.
			if (Build.VERSION.SDK_INT < 19) {
				TimeoutWebViewClient.this.webView.loadUrl(scriptPrefix + script);
			} else {
				TimeoutWebViewClient.this.webView.evaluateJavascript(script, null);
			}
		}
		if (delegate != null) {
			delegate.onPageFinished(view, url);
		}
	}

	@Override
	public void onTooManyRedirects(final WebView view, final Message cancelMsg, final Message continueMsg) {
		if (delegate != null) {
			delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
		}
	}

	/**
	 * Returns true for equal strings, or when url2 is url1 followed by '#'; null on either side
	 * gives false. Because equal strings return earlier, url2 is longer at the charAt call and the
	 * index stays in range.
	 */
	private boolean urlMatches(final String url1, final String url2) {
		if ((url1 == null) || (url2 == null)) {
			return false;
		}
		if (url1.equals(url2)) {
			return true;
		}
		if (url2.startsWith(url1) && (url2.charAt(url1.length()) == '#')) {
			return true;
		}
		return false;
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if (delegate != null) {
			delegate.onFormResubmission(view, dontResend, resend);
		}
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if (delegate != null) {
			delegate.doUpdateVisitedHistory(view, url, isReload);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		cancelTimer();

		if (delegate != null) {
			delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		if (delegate != null) {
			return delegate.shouldOverrideKeyEvent(view, event);
		} else {
			return false;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (delegate != null) {
			return delegate.shouldOverrideUrlLoading(view, url);
		} else {
			return false;
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (delegate != null) {
			delegate.onLoadResource(view, url);
		}
	}

	@Override
	public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
		if (delegate != null) {
			delegate.onUnhandledKeyEvent(view, event);
		}
	}

	@Override
	public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
		if (delegate != null) {
			delegate.onScaleChanged(view, oldScale, newScale);
		}
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		cancelTimer();
		// The load is stopped before the delegate hears of the error.
		webView.stopLoading();

		if (delegate != null) {
			delegate.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public synchronized void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		currentUrl = url;
		restartTimer();

		if (delegate != null) {
			delegate.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and restartTimer always
	 * builds a new one.
	 */
	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void restartTimer() {
		cancelTimer();

		if (timeoutMillis > 0) {
			timer = new Timer();
			// Each restart cancels the previous Timer and creates a new one, and with it a new
			// background thread.
			timer.schedule(new TimeoutTask(this), timeoutMillis);
		}
	}

	static void cancelTimerFor(TimeoutWebViewClient client) {
		client.cancelTimer();
	}

	static Handler getHandler(TimeoutWebViewClient client) {
		return client.handler;
	}

	static int getTimeoutOf(TimeoutWebViewClient client) {
		return client.getTimeout();
	}

	private synchronized int getTimeout() {
		return timeoutMillis;
	}

	static WebViewClient getDelegateOf(TimeoutWebViewClient client) {
		return client.getDelegate();
	}

	private WebViewClient getDelegate() {
		return delegate;
	}

	static WebView getWebView(TimeoutWebViewClient client) {
		return client.webView;
	}

	static String getCurrentUrl(TimeoutWebViewClient client) {
		return client.currentUrl;
	}

	private void setDelegate(WebViewClient delegate) {
		this.delegate = delegate;
	}

	static void setTimeoutFor(TimeoutWebViewClient client, int timeout) {
		client.setTimeout(timeout);
	}

	private synchronized void setTimeout(int timeout) {
		this.timeoutMillis = timeout;
	}

	static void setDelegateFor(TimeoutWebViewClient client, WebViewClient webViewClient) {
		client.setDelegate(webViewClient);
	}

	static void setUrlFor(TimeoutWebViewClient client, String url) {
		client.setUrl(url);
	}

	/**
	 * Starts watching a URL and restarts the timer without waiting for onPageStarted.
	 */
	private void setUrl(String url) {
		currentUrl = url;
		restartTimer();
	}

	static void setPendingFor(TimeoutWebViewClient client, String pendingScript, int pendingSize) {
		client.setPending(pendingScript, pendingSize);
	}

	private void setPending(String pendingScript, int pendingSize) {
		this.pendingScript = pendingScript;
		this.pendingSize = pendingSize;
	}

}
