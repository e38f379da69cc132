/*
 * Kinds of reminder that a Reminder reports through getType.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.structure;

public enum ReminderType {
    TimeoutReminder,
    GeofenceAndMotionReminder
}
