package ch.quaberen.mobile.android.sdk.access;

import android.app.Notification;

/**
 * The Interface NotificationCallback.
 */
public interface NotificationCallback {

    /**
     * Returns a configured notification used while tracking.
     *
     * @return the tracking notification instance.
     */
    Notification getTrackingNotification();

}
