package ch.quaberen.mobile.android.sdk.checkoutreminder.structure;

/**
 * Interface for a reminder which says that a user forgot to check out
 */
public interface Reminder {

    /**
     * Start or activate the reminder
     */
    void activate();

    /**
     * Stops or deactivates the reminder
     */
    void deactivate();

    /**
     * Get the type of the reminder
     *
     * @return the type of the reminder
     */
    ReminderType getType();

    /**
     * Returns true if the reminder is active
     *
     * @return true if the reminder is active
     */
    boolean isReminderActive();
}
