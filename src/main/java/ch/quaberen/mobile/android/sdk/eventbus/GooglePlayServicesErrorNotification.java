package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;

/**
 * Sent, when there are errors with GooglePlayServices setup.
 */
public class GooglePlayServicesErrorNotification {

    /**
     * Construction itself writes the log line, so each new instance logs once.
     */
    public GooglePlayServicesErrorNotification() {
        Logger.i("Send GooglePlayServicesErrorNotification");
    }
}
