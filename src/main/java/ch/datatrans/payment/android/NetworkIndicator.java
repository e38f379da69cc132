/*
 * Holds at most one progress dialog: show creates it only when none is shown, and hide dismisses
 * and forgets it, so repeated calls of either do nothing.
 */
package ch.datatrans.payment.android;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The wait indicator shown while the payment service is contacted.
 */
final class NetworkIndicator {

    private final Context context;
    private final String message;
    private ProgressDialog dialog;

    NetworkIndicator(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    void show() {
        if (dialog == null) {
            // Indeterminate, and not cancelable by the user.
            dialog = ProgressDialog.show(context, null, message, true, false);
        }
    }

    void hide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
