package ch.datatrans.payment.android;

import android.content.Context;

/**
 * The texts of the app that the payment screens show.
 */
public interface ResourceProvider {

    /** The message of the wait indicator while the payment service is contacted. */
    String getNWIndicatorMessageText(Context context);

    String getNetworkErrorTitle(Context context);

    String getNetworkErrorMessage(Context context);

    String getNetworkErrorAction(Context context);
}
