/*
 * Holds the on/off state of checkout reminders: one overall flag plus one flag each for
 * geofence-and-motion and timeout reminders. The no-argument constructor turns the overall flag
 * on, while both per-kind flags start false. The other constructor sets the overall flag
 * explicitly.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.model;

public class CheckoutReminderStateDetails {
    private boolean geofenceReminder;
    private boolean timeoutReminder;
    private boolean activeReminder;

    public CheckoutReminderStateDetails() {
        activeReminder = true;
    }

    public CheckoutReminderStateDetails(boolean activeReminder) {
        this.activeReminder = activeReminder;
    }

    public boolean isActiveReminder() {
        return activeReminder;
    }

    public void setActiveReminder(boolean activeReminder) {
        this.activeReminder = activeReminder;
    }

    public boolean isGeofenceReminderActive() {
        return geofenceReminder;
    }

    /**
     * Sets the flag that isGeofenceReminderActive returns; the setter and getter names differ, so
     * search by field when renaming.
     */
    public void setGeofenceAndMotionReminder(boolean geofenceReminder) {
        this.geofenceReminder = geofenceReminder;
    }

    public boolean isTimeoutReminderActive() {
        return timeoutReminder;
    }

    public void setTimeoutReminder(boolean timeoutReminder) {
        this.timeoutReminder = timeoutReminder;
    }
}
