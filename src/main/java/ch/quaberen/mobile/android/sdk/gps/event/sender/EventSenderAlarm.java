/*
 * Schedules and cancels a one-shot wakeup alarm that broadcasts to EventSenderReceiver fifteen
 * minutes after setAlarm runs. Both methods build the PendingIntent from the same receiver class
 * and request code, so cancelAlarm matches an alarm set earlier even on a fresh instance. Both are
 * synchronized because they share the cached AlarmManager and PendingIntent fields.
 */
package ch.quaberen.mobile.android.sdk.gps.event.sender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ch.quaberen.mobile.android.sdk.logging.Logger;

import javax.inject.Inject;

public class EventSenderAlarm {

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, which is fifteen minutes.
     */
    private static final long INTERVAL = 15 * 60 * 1000;
    private static final int REQUEST_CODE = 1131201608;
    private final Context context;

    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    @Inject
    public EventSenderAlarm(Context context) {
        this.context = context;
    }

    public synchronized void setAlarm() {
        Logger.d("Set 'EventSenderAlarm'");

        Intent myIntent = new Intent(this.context, EventSenderReceiver.class);
        this.pendingIntent = PendingIntent.getBroadcast(this.context, REQUEST_CODE, myIntent, 0);

        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // set schedules a single delivery, so another alarm exists only if setAlarm is called
        // again.
        this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, this.pendingIntent);
    }

    synchronized void cancelAlarm() {
        Logger.d("Cancel 'EventSenderAlarm'");

        // Reuses what setAlarm cached on this instance; otherwise an equal PendingIntent is
        // rebuilt, which the system matches for cancel.
        if (this.alarmManager != null && this.pendingIntent != null) {
            this.alarmManager.cancel(this.pendingIntent);
            return;
        }

        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        Intent myIntent = new Intent(this.context, EventSenderReceiver.class);
        this.pendingIntent = PendingIntent.getBroadcast(this.context, REQUEST_CODE, myIntent, 0);
        this.alarmManager.cancel(this.pendingIntent);
    }
}
