/*
 * Checks the timeout, geofence and motion checkout reminders end to end after a real check-in. The
 * timeout alarm is fired through the alarm shadow, a geofence entry is built the way Play services
 * sends it, and accelerometer readings are fed to the motion service. Each reminder reaches the
 * test as an EventBus notification, which Recorder collects in posting order. In the motion check,
 * time is driven by an RxJava TestScheduler installed as the computation scheduler, and
 * RxJavaPlugins.reset in the support's stop removes it again.
 */
package ch.quaberen.mobile.android.sdk;

import android.app.AlarmManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;

import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence.GeofenceTransitionsIntentService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion.MotionService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout.TimeCheckoutReceiver;
import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotification;
import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotificationForStation;
import ch.quaberen.mobile.android.sdk.station.model.CheckoutReminder;
import ch.quaberen.mobile.android.sdk.track.model.Track;

import com.google.android.gms.location.Geofence;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.BERN;
import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.THUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each kind of checkout reminder fired by its trigger: the timeout alarm, a geofence entered at a
 * checkout station, and the motion (steps) detected there.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenReminderTest {

    private final QuaberenTestSupport sdk = new QuaberenTestSupport();
    /**
     * There is one recorder per test; it is registered in setUp and unregistered in tearDown so
     * that notifications never reach an earlier test's list.
     */
    private final Recorder recorder = new Recorder();

    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(CheckoutReminderNotification notification) {
            events.add(notification);
        }

        @Subscribe
        public void on(CheckoutReminderNotificationForStation notification) {
            events.add(notification);
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk.start();
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(recorder);
        sdk.stop();
    }

    @Test
    public void timeoutReminderFiresFourHoursAfterCheckInUntilCheckOut() throws Exception {
        Track track = sdk.checkInAtBern();
        ShadowAlarmManager alarms = shadowOf(sdk.app.getSystemService(AlarmManager.class));
        // The timeout alarm is due 240 × 60 × 1000 = 14 400 000 ms (four hours) after the check-in
        // time; this int product fits without overflow.
        ShadowAlarmManager.ScheduledAlarm reminder = timeoutAlarm(alarms);
        assertEquals(track.getCheckinTime().getTime() + 240 * 60 * 1000, reminder.getTriggerAtMs());

        // fireAlarm delivers the pending intent to TimeCheckoutReceiver, and idle then runs the
        // main-looper work queued by it before the check.
        alarms.fireAlarm(reminder);
        QuaberenTestSupport.idle();
        assertTrue(recorder.events.get(0) instanceof CheckoutReminderNotification);

        // A fix near the end station comes before the checkout; once checked out, no alarm
        // targeting TimeCheckoutReceiver is left scheduled.
        sdk.deliverLocation(46.7548, 7.6296, 10f);
        sdk.checkOut(THUN);
        assertNull(timeoutAlarm(alarms));
    }

    @Test
    public void geofenceAtACheckoutStationThenWalkingRemindsOfThatStation() throws Exception {
        sdk.checkInAtBern();
        // Activating a reminder for THUN stores it with its station resolved from the master data
        // loaded at check-in.
        sdk.accessManager.getCheckoutReminderService().activateCheckoutReminder(THUN);
        CheckoutReminder stored = sdk.accessManager.getCheckoutReminderService().listCheckoutReminders().get(0);
        assertEquals("Thun", stored.getStation().getName());

        // the geofence trigger: entering the fence of the checkout station starts motion detection
        GeofenceTransitionsIntentService geofenceService =
                Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
        // onStartCommand is called directly on the built service, and because its result appears
        // asynchronously it is awaited by polling.
        geofenceService.onStartCommand(geofenceEntered(THUN), 0, 1);
        // Entering the fence must start MotionService.
        Intent motionStart = waitForStartedService();
        assertEquals(MotionService.class.getName(), motionStart.getComponent().getClassName());

        // the motion trigger: steps measured by the accelerometer, shaking (steps 100 ms apart) aside
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        SensorManager sensors = sdk.app.getSystemService(SensorManager.class);
        // Robolectric's SensorManager lists no accelerometer unless one is added.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Sensor events reach only the listeners registered when they are sent, so the service is
        // created before any steps.
        Robolectric.buildService(MotionService.class).create();

        // Fourteen steps 100 ms apart span 13 × 100 = 1 300 ms of sensor time, and even after 30 s
        // on the clock no reminder is posted.
        steps(sensors, accelerometer, 14, 100);
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        assertTrue(recorder.events.isEmpty());

        // Fourteen steps 500 ms apart span 6 500 ms, and 10 s later the station reminder has been
        // posted.
        steps(sensors, accelerometer, 14, 500);
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        CheckoutReminderNotificationForStation notification = (CheckoutReminderNotificationForStation) recorder.events.get(0);
        // The notification names the station both by its didok and by the name from the master
        // data.
        assertEquals(THUN, notification.getStation().getDidok());
        assertEquals("Thun", notification.getStation().getName());
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets TimeCheckoutReceiver, or null
     * if there is none. Each alarm's saved intent must name a component, because getComponent() is
     * dereferenced.
     */
    private static ShadowAlarmManager.ScheduledAlarm timeoutAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (TimeCheckoutReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The intent Play services sends for an entered geofence.
     */
    private static Intent geofenceEntered(int didok) {
        // The request id is the station number as text, and the notification checked later carries
        // the same number, THUN. Geofence.Builder.build needs the request id, region, transition
        // types and expiration all set.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(String.valueOf(didok))
                .setCircularRegion(46.7548, 7.6296, 70)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        // The geofence is written to a parcel and its bytes taken with marshall(), one byte[] per
        // fence, which is the list form GeofencingEvent.fromIntent reads back. The parcel is
        // recycled only after marshall has copied out its contents.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        // The transition extra says ENTER, and the list extra holds the marshalled fences.
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /**
     * getNextStartedService removes each intent it returns, so services started earlier, such as
     * LocationService at check-in, are skipped over. If MotionService is not started within 10 s,
     * the method throws.
     */
    private Intent waitForStartedService() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        Intent started;
        while ((started = shadowOf(sdk.app).getNextStartedService()) == null
                || !started.getComponent().getClassName().equals(MotionService.class.getName())) {
            QuaberenTestSupport.idle();
            Thread.sleep(10);
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("motion detection was not started");
            }
        }
        return started;
    }

    /**
     * Each step: the acceleration rises above and falls back to gravity.
     */
    private static void steps(SensorManager sensors, Sensor accelerometer, int count, long millisApart) {
        // Timestamps are nanoseconds from System.nanoTime, and step i starts i × millisApart ms
        // later; with 500 ms apart, for example, step 3 lies 1 500 000 000 ns after the start.
        long start = System.nanoTime();
        for (int i = 0; i < count; i++) {
            long time = start + TimeUnit.MILLISECONDS.toNanos(i * millisApart);
            // The first reading has magnitude √(0² + 2² + 13²) = √173 ≈ 13.2 m/s², which is above
            // gravity. The second, 1 ms later, is 9.81 m/s² along z.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 2f, 13f}).setTimestamp(time).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).setTimestamp(time + 1_000_000).build());
        }
    }
}
