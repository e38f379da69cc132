package ch.datatrans.payment.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import ch.datatrans.payment.NetworkException;

/**
 * Where a payment process shows itself: the app's activity, the app's texts, and the payment pages in a
 * full-screen dialog over the activity.
 */
public class DisplayContext {

    /** When non-zero, the classes of this package take alternate code paths. */
    static int flowState;

    private final ResourceProvider resources;
    private final Activity activity;
    private PaymentProcessDelegate paymentProcess;
    private Dialog webDialog;

    public DisplayContext(ResourceProvider resources, Activity activity) {
        this.resources = resources;
        this.activity = activity;
        NetworkException.setErrorTexts(resources.getNetworkErrorTitle(activity),
                resources.getNetworkErrorMessage(activity), resources.getNetworkErrorAction(activity));
    }

    void setPaymentProcess(PaymentProcessDelegate paymentProcess) {
        this.paymentProcess = paymentProcess;
    }

    Context getContext() {
        return activity;
    }

    Activity getActivity() {
        return activity;
    }

    ResourceProvider getOptions() {
        return resources;
    }

    /**
     * Shows the payment pages, or takes them away when the web view is null. Runs on the handler if one is
     * given (calls from another thread), else at once.
     */
    void showWebView(final PaymentWebView webView, Handler handler) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (webView == null || activity.isFinishing()) {
                    if (webDialog != null) {
                        webDialog.dismiss();
                        webDialog = null;
                    }
                    return;
                }
                if (webDialog == null) {
                    webDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    webDialog.setCancelable(true);
                    webDialog.setOnCancelListener(dialog -> {
                        webDialog = null;
                        if (paymentProcess != null) {
                            paymentProcess.abort();
                        }
                    });
                }
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webDialog.setContentView(webView);
                webDialog.show();
            }
        };
        if (handler != null) {
            handler.post(show);
        } else {
            show.run();
        }
    }
}
