package ch.datatrans.payment.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.PaymentMethodType;
import ch.twint.payment.sdk.TwintEnvironment;

/**
 * Hands a TWINT payment to the TWINT app; where no app takes it, the process fails for TWINT.
 */
final class TwintLauncher {

    private final PaymentProcessDelegate delegate;
    private final TwintEnvironment environment;

    TwintLauncher(PaymentProcessDelegate delegate, TwintEnvironment environment) {
        this.delegate = delegate;
        this.environment = environment;
    }

    /**
     * Starts the TWINT app for the transaction opened for the merchant.
     */
    void start(Activity activity, String merchantName) {
        open(activity, environment == null ? null : environment.appUri(merchantName));
    }

    /**
     * Opens a page the web view could not load (an address of the TWINT app) outside the app.
     */
    void startFromFailedUrl(Activity activity, String url) {
        open(activity, url);
    }

    private void open(Activity activity, String url) {
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return;
            }
        }
        delegate.handleFailure(new BusinessException(null, -1, PaymentMethodType.TWINT));
    }
}
