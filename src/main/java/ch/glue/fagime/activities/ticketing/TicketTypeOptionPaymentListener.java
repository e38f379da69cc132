/*
 * Handles state changes of a Datatrans payment process started from TicketTypeOptionActivity,
 * reading and writing that activity's package-private fields. Every state first dismisses the
 * activity's wait dialog. When a completed process yields an alias payment method, the alias is
 * stored, made the current user's active alias and kept as the only saved payment method, and the
 * activity then refreshes its data. Failures are logged, business and SSL errors also show an
 * alert, and a cancellation is only logged.
 */
package ch.glue.fagime.activities.ticketing;

import android.app.AlertDialog;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;

import javax.net.ssl.SSLException;

class TicketTypeOptionPaymentListener implements IPaymentProcessStateListener {

    /**
     * Owning activity; its wait dialog, selected payment option, quaberenMode flag, current user
     * and saved method list are used directly.
     */
    final TicketTypeOptionActivity ticketTypeOptionActivity;

    TicketTypeOptionPaymentListener(TicketTypeOptionActivity ticketTypeOptionActivity) {
        this.ticketTypeOptionActivity = ticketTypeOptionActivity;
    }

    @Override
    public void paymentProcessStateChanged(PaymentProcessAndroid paymentProcessAndroid) {
        // Dismissed before the switch, so the dialog closes for every state, including those the
        // switch ignores.
        ticketTypeOptionActivity.waitProgressDialog.dismiss();

        switch (paymentProcessAndroid.getState()) {
            case COMPLETED : {
                Logger.d(TicketTypeOptionActivity.TAG, "Datatrans payment process completed");
                // A null alias means the method cannot be reused for later payments; the process
                // still counts as completed, but nothing is stored.
                final AliasPaymentMethod aliasPaymentMethod = paymentProcessAndroid.getAliasPaymentMethod();
                if (aliasPaymentMethod != null) {
                    Logger.d(TicketTypeOptionActivity.TAG, "Payment method supports recurring payments using alias");
                    final DataTransAliasPaymentInfo paymentAlias = PaymentMethodHelper.createPaymentAlias(ticketTypeOptionActivity, aliasPaymentMethod, ticketTypeOptionActivity.selectedPaymentOption);
                    if (paymentAlias != null) {
                        // The third argument is the negation of the activity's quaberenMode flag.
                        UserHelper.addPaymentAlias(ticketTypeOptionActivity, paymentAlias, !ticketTypeOptionActivity.quaberenMode);
                        Logger.d(TicketTypeOptionActivity.TAG, "Payment method added");
                        // The user is reloaded after the alias is added, then the new alias is set
                        // active and the user is saved back.
                        ticketTypeOptionActivity.currentUser = UserHelper.getCurrentUser(ticketTypeOptionActivity);
                        ticketTypeOptionActivity.currentUser.setActivePaymentAlias(paymentAlias);
                        UserHelper.setCurrentUser(ticketTypeOptionActivity, ticketTypeOptionActivity.currentUser);
                        // The list is replaced rather than extended, so afterwards it holds only
                        // the new alias, and the refresh is posted to the UI thread.
                        ticketTypeOptionActivity.savedPaymentMethods.clear();
                        ticketTypeOptionActivity.savedPaymentMethods.add(paymentAlias);
                        ticketTypeOptionActivity.runOnUiThread(() -> ticketTypeOptionActivity.updateData());
                    } else {
                        Logger.e(TicketTypeOptionActivity.TAG, "Failed to create payment method");
                    }
                } else {
                    Logger.d(TicketTypeOptionActivity.TAG, "Payment method does not support recurring payments using alias");
                }
                break;
            }
            case CANCELED : {
                Logger.d(TicketTypeOptionActivity.TAG, "Datatrans payment process canceled");
                break;
            }
            case ERROR : {
                Exception exception = paymentProcessAndroid.getException();
                Logger.e(TicketTypeOptionActivity.TAG, "Datatrans payment process failed", exception);
                // Business errors show the library's localized message, SSL errors show a fixed
                // app string, and any other exception is only logged.
                if (exception instanceof BusinessException) {
                    BusinessException businessException = (BusinessException) exception;
                    int code = businessException.getErrorCode();
                    String message = businessException.getLocalizedMessage();
                    Logger.d(TicketTypeOptionActivity.TAG, "Datatrans error code:    " + code);
                    Logger.d(TicketTypeOptionActivity.TAG, "Datatrans error message: " + message);
                    ticketTypeOptionActivity.runOnUiThread(() -> {
                        // A finishing or destroyed activity has no window left to attach a dialog
                        // to, so the alert is skipped.
                        if (ticketTypeOptionActivity.isFinishing() || ticketTypeOptionActivity.isDestroyed()) {
                            return;
                        }
                        new AlertDialog.Builder(ticketTypeOptionActivity, R.style.AlertDialogTheme)
                                .setTitle(R.string.error)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    });
                } else if (exception instanceof SSLException) {
                    Logger.e(TicketTypeOptionActivity.TAG, "Datatrans SSL error: ", exception);
                    ticketTypeOptionActivity.runOnUiThread(() -> {
                        if (ticketTypeOptionActivity.isFinishing() || ticketTypeOptionActivity.isDestroyed()) {
                            return;
                        }
                        new AlertDialog.Builder(ticketTypeOptionActivity, R.style.AlertDialogTheme)
                                .setTitle(R.string.error)
                                .setMessage(R.string.datatrans_ssl_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    });
                }
                break;
            }
            // Other states need no action beyond the dismissal above.
            default:
                break;
        }
    }
}
