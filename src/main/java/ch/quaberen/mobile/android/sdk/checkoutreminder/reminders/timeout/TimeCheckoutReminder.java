/*
 * Schedules a one-shot wake-up alarm that broadcasts to TimeCheckoutReceiver a fixed time after
 * check-in, and cancels it again. trackRepository and applicationContext are inherited from
 * BaseReminder. Both start and stop build the PendingIntent with the same target and request code.
 * This lets stop cancel an alarm set by another instance, and lets a repeated start replace the
 * earlier alarm.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.BaseReminder;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.ReminderType;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;

public class TimeCheckoutReminder extends BaseReminder {

    /**
     * Delay in minutes: 240 × 60 × 1000 = 14,400,000 ms, which fits in an int.
     */
    private int remindTimeInMinutes = 240;
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    public TimeCheckoutReminder(Context context) {
        super(context);
    }

    @Override
    public void start() {
        startAlarmmanager();
    }

    private void startAlarmmanager() {
        alarmManager = getAlarmManager();
        pendingIntent = getPendingIntent();
        alarmManager.set(AlarmManager.RTC_WAKEUP, getCheckoutReminderTime(), pendingIntent);
    }

    private long getCheckoutReminderTime() {
        TrackDAO localTrack = trackRepository.getLocalTrack();
        if (localTrack != null) {
            // A check-in at 10:00 gives an alarm at 14:00. A check-in more than four hours ago
            // gives a past time, which AlarmManager triggers immediately.
            return localTrack.getCheckinTime().getTime() + remindTimeInMinutes * 60 * 1000;
        } else {
            return System.currentTimeMillis() + remindTimeInMinutes * 60 * 1000;
        }
    }

    @Override
    public void stop() {
        // The fields are null when stop runs on an instance that never started, so they are
        // rebuilt to match the scheduled alarm.
        if (alarmManager == null) {
            alarmManager = getAlarmManager();
        }
        if (pendingIntent == null) {
            pendingIntent = getPendingIntent();
        }
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(applicationContext, TimeCheckoutReceiver.class);
        return PendingIntent.getBroadcast(applicationContext, 234324243, intent, 0);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public ReminderType getType() {
        return ReminderType.TimeoutReminder;
    }
}
