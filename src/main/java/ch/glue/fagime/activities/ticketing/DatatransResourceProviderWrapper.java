/*
 * Gives the payment library the app's strings, through its ResourceProvider interface, for its
 * wait indicator and its network-error dialog; each method looks up a string resource in the
 * context it is passed.
 */
package ch.glue.fagime.activities.ticketing;

import android.content.Context;

import ch.datatrans.payment.android.ResourceProvider;
import ch.glue.fagime.R;

/**
 * The app's texts for the payment screens of the payment library.
 */
class DatatransResourceProviderWrapper implements ResourceProvider {

    @Override
    public String getNWIndicatorMessageText(Context context) {
        return context.getString(R.string.ticket_transaction_wait);
    }

    @Override
    public String getNetworkErrorTitle(Context context) {
        return context.getString(R.string.error);
    }

    @Override
    public String getNetworkErrorMessage(Context context) {
        return context.getString(R.string.no_network);
    }

    /**
     * The action label is the app's generic OK string, not a payment-specific one.
     */
    @Override
    public String getNetworkErrorAction(Context context) {
        return context.getString(R.string.ok);
    }
}
