package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;

/**
 * Sent when the automatic checkout function has been triggered.
 */
public class AutomaticCheckoutNotification {

    /**
     * Construction itself writes the log line, so each new instance logs once.
     */
    public AutomaticCheckoutNotification() {
        Logger.i("Send AutomaticCheckoutNotification");
    }

}
