/*
 * Watches page and resource loads in the payment WebView and turns certain URLs into actions on
 * the shared PaymentProcessDelegate. Page-start and page-finish callbacks lock the delegate and
 * toggle its processing flag for payment URLs. A start URL that the web callbacks can handle, or a
 * resource URL carrying a recognised method type, stops loading and marks the process cancelled
 * before it is handed over. Load errors and SSL errors are reported back to the delegate as
 * exceptions.
 */
package ch.datatrans.payment.android;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.datatrans.payment.PaymentMethodType;

import java.util.HashMap;

import javax.net.ssl.SSLException;

class PaymentWebViewClient extends WebViewClient {
	private static final String[] strings;
	final PaymentProcessDelegate owner;

	PaymentWebViewClient(PaymentProcessDelegate owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Both page callbacks lock the delegate, so the cancelled check and the hand-off of a
		// start cannot interleave with the handling of a page finish.
		synchronized (owner) {
			if (!PaymentProcessDelegate.isCancelled(owner)) {
				if (PaymentProcessDelegate.getWebCallbacks(owner).canHandleUrl(url)) {
					// Loading is stopped and the process marked cancelled before the URL is handed
					// over, so later page-finish and error callbacks see the cancelled flag and
					// skip their work.
					haltLoading(view);
					PaymentProcessDelegate.webCallbacksOf(owner).handleUrl(url, owner);
					return;
				}
				if (PaymentWebView.isPaymentUrl(url)) {
					owner.setProcessing(true);
				}
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		synchronized (owner) {
			if (PaymentWebView.isPaymentUrl(url) && !PaymentProcessDelegate.isCancelled(owner)) {
				owner.setProcessing(false);
				view.requestFocusFromTouch();
			}
		}
	}

	private void haltLoading(WebView view) {
		PaymentProcessDelegate.setCancelled(owner, true);
		view.stopLoading();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (PaymentProcessDelegate.containsMarker(owner, url)) {
			final PaymentMethodType type = PaymentProcessDelegate.parseType(owner, url);
			// These three types complete without going through the supportsType check.
			if (type == PaymentMethodType.TWINT || type == PaymentMethodType.SAMSUNG_PAY
					|| type == PaymentMethodType.GOOGLE_PAY) {
				haltLoading(view);
				PaymentProcessDelegate.completeType(owner, type);
				return;
			}
			if (PaymentProcessDelegate.supportsType(owner, type)) {
				haltLoading(view);
				// PayPal goes to handleType and every other supported type goes to processType; an
				// unsupported type leaves loading untouched.
				if (type == PaymentMethodType.PAYPAL) {
					PaymentProcessDelegate.handleType(owner, type);
					return;
				}
				PaymentProcessDelegate.processType(owner, type);
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The SSL error is always refused, then reported as an SSLException with the error's text
		// appended.
		handler.cancel();

		final SSLException exception = new SSLException(strings[0] + error.toString());
		PaymentProcessDelegate.handleRequestFailure(owner, exception, new HashMap<>(), null);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		view.stopLoading();

		if (!PaymentProcessDelegate.isCancelled(owner)) {
			owner.setProcessing(false);

			view.loadUrl(strings[1]);
			Exception e = null;
			// A failed handshake is reported as an SSLException; any other error becomes the
			// delegate's own exception, built from the description.
			if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
				e = new SSLException(description);
			} else {
				e = PaymentProcessDelegate.newException(owner, description);
			}

			PaymentProcessDelegate.reportRequestFailure(owner, e, new HashMap<>(), null);
		}
	}

	static {
		strings = new String[] { decode(""), decode("") };
	}

	// XORs each character with a five-character rolling key
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			char key;
			switch (i % 5) {
				case 0:
					key = '9';
					break;
				case 1:
					key = 0x03;
					break;
				case 2:
					key = 'D';
					break;
				case 3:
					key = '(';
					break;
				default:
					key = 0x17;
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
