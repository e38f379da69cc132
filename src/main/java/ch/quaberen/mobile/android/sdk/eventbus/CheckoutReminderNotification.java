package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;

/**
 * Sent when a checkout reminder has been triggered.
 */
public class CheckoutReminderNotification {

    /**
     * Construction itself writes the log line, so each new instance logs once.
     */
    public CheckoutReminderNotification() {
        Logger.i("Send CheckoutReminderNotification");
    }

}
