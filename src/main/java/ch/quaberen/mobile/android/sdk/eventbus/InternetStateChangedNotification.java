/*
 * Event announcing a new InternetState; the constructor logs the state's name and keeps the state
 * for receivers to read.
 */
package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InternetState;

/**
 * Sent, when internet state changed (connected or disconnected).
 */
public class InternetStateChangedNotification {

    private final InternetState internetState;

    public InternetStateChangedNotification(InternetState internetState) {
        // Calling name() here means a null state throws before anything is stored.
        Logger.i("Send InternetStateChangedNotification, Internet-State is now: %s", internetState.name());
        this.internetState = internetState;
    }

    public InternetState getInternetState() {
        return internetState;
    }
}
