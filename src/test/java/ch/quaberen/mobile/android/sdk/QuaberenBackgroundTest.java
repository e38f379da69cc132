/*
 * Drives the SDK's background work after a real check-in against the in-process QuaberenServer.
 * Robolectric builds the location and receiver services by hand, alarms are fired through the
 * alarm shadow, and the offline checker job is invoked directly. Results arrive asynchronously and
 * are handed to the main looper, so each check polls with waitUntil, which keeps idling the looper
 * until a condition holds or ten seconds pass. Connectivity is set through the ConnectivityManager
 * shadow and read back from the sticky InternetStateChangedNotification on the default EventBus.
 */
package ch.quaberen.mobile.android.sdk;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.quaberen.mobile.android.sdk.connection.network.OfflineCheckerService;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderReceiver;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationReceiverService;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InternetState;

import com.firebase.jobdispatcher.JobParameters;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.location;
import static ch.quaberen.mobile.android.sdk.QuaberenTestSupport.provided;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's background part while a track is open: the location service and its offline checker
 * job, locations received in the background and sent, events queued in the database and sent by
 * their alarm, and the reactions to connectivity.
 */
@RunWith(RobolectricTestRunner.class)
public class QuaberenBackgroundTest {

    /**
     * Each test gets its own support object, and its start and stop reset the SDK's process-wide
     * state around the test.
     */
    private final QuaberenTestSupport sdk = new QuaberenTestSupport();

    @Before
    public void setUp() throws Exception {
        sdk.start();
    }

    @After
    public void tearDown() throws Exception {
        // isRunning is a static flag that the started service sets, so it is cleared here to keep
        // it from carrying into later tests.
        LocationService.isRunning = false;
        sdk.stop();
    }

    @Test
    public void openTrackIsTrackedInTheBackgroundAndItsEventsAreSent() throws Exception {
        sdk.checkInAtBern();
        // The repositories are read through the component's own providers, so the test inspects
        // what the SDK itself is handed.
        TrackRepository tracks = provided("providesTrackRepositoryProvider");
        EventRepository events = provided("providesEventRepositoryProvider");
        // Check-in alone has already queued events, and the first stored one is of type
        // PERFORMANCE.
        assertEquals(Event.EventType.PERFORMANCE, events.getEvents().get(0).getType());

        // Robolectric does not run services on its own; building the service with the SDK's
        // calling intent and calling startCommand(0, 1) drives onCreate and then onStartCommand
        // with start id 1.
        Robolectric.buildService(LocationService.class, LocationService.getCallingIntent(sdk.app)).create().startCommand(0, 1);
        assertTrue(LocationService.isRunning);
        // Starting the location service has scheduled the offline checker, and get(0) assumes it
        // is the first pending job. Its bounds are 60 000 ms minimum latency and 120 000 ms
        // maximum delay, which is one and two minutes.
        JobInfo offlineChecker = sdk.app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(OfflineCheckerService.class.getName(), offlineChecker.getService().getClassName());
        assertEquals(60_000, offlineChecker.getMinLatencyMillis());
        assertEquals(120_000, offlineChecker.getMaxExecutionDelayMillis());

        // a batch of the fused location provider: the inaccurate fix is dropped, the other sent
        Location inaccurate = location(46.9520, 7.4600, 2500f);
        Location accurate = location(46.9569, 7.4879, 25f);
        // The batch travels in the intent extra from which the receiver service reads its
        // LocationResult, the form a pending-intent location request delivers.
        Intent batch = new Intent(sdk.app, LocationReceiverService.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(inaccurate, accurate)));
        Robolectric.buildService(LocationReceiverService.class, batch).create().startCommand(0, 1);
        // Exactly one stored point means the 2500 m fix was dropped, and an empty not-sent list
        // means the kept one was also posted.
        waitUntil(() -> tracks.getLocalTrackingPoints().size() == 1 && tracks.getNotSentLocalTrackingPoints().isEmpty());

        // the event sender's alarm posts the queued events and empties the queue
        ShadowAlarmManager alarms = shadowOf(sdk.app.getSystemService(AlarmManager.class));
        // The loop keeps the last alarm whose saved intent targets EventSenderReceiver; with no
        // match eventAlarm stays null and firing it fails the test.
        ShadowAlarmManager.ScheduledAlarm eventAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (EventSenderReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                eventAlarm = alarm;
            }
        }
        alarms.fireAlarm(eventAlarm);
        waitUntil(() -> events.getEvents().isEmpty());
        // The server records each posted event as JSON, and the first one must carry typeCode 10.
        JsonObject sent = sdk.server.getReceivedEvents().get(0);
        assertEquals(10, sent.get("typeCode").getAsInt());

        // an event stored while a batch is on its way stays for the next batch
        events.save(event(new Date(1_000), "in the batch"));
        // test() subscribes at once, so the second save below lands while that send is under way.
        EventService eventService = provided("providesEventServiceProvider");
        TestObserver<Object> sending = eventService.sendEvents().test();
        events.save(event(new Date(2_000), "stored meanwhile"));
        // The assertions require that a finished send removes only the events it sent, leaving the
        // one saved at 2 000 ms alone in the queue.
        waitUntil(() -> sending.valueCount() == 1);
        assertEquals("stored meanwhile", events.getEvents().get(0).getDescription());
        assertEquals(1, events.getEvents().size());
    }

    /**
     * Builds an OTHER event with the given creation time and description, ready for
     * EventRepository.save.
     */
    private static Event event(Date createdTimestamp, String description) {
        Event event = new Event();
        event.setType(Event.EventType.OTHER);
        event.setCreatedTimestamp(createdTimestamp);
        event.setDescription(description);
        return event;
    }

    @Test
    public void connectivityChangesAreReportedAndOfflineTimeIsRecorded() throws Exception {
        sdk.checkInAtBern();
        EventRepository events = provided("providesEventRepositoryProvider");
        // Events from check-in are cleared so that index 0 and the size checked below count only
        // events caused by connectivity.
        events.clearLocalEvents();
        ConnectivityManager connectivity = sdk.app.getSystemService(ConnectivityManager.class);

        // A null active network is reported as DISCONNECTED below; the CONNECTIVITY_ACTION
        // broadcast is what makes the SDK look again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> internetState() == InternetState.DISCONNECTED);

        // The job is run by calling onStartJob directly with parameters carrying
        // OfflineCheckerService.OFFLINE_CHECKER, without any dispatcher.
        JobParameters job = () -> OfflineCheckerService.OFFLINE_CHECKER;
        OfflineCheckerService offlineChecker = Robolectric.buildService(OfflineCheckerService.class).create().get();
        // A false return tells the job framework that no work is still running; afterwards the
        // first stored event is NO_INTERNET.
        assertEquals(false, offlineChecker.onStartJob(job));
        assertEquals(Event.EventType.NO_INTERNET, events.getEvents().get(0).getType());

        // The arguments give a connected, available network of type TYPE_WIFI with subtype 0 in
        // place of the null one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> internetState() == InternetState.CONNECTED);
        // When the checker runs again while connected, the stored count stays at one.
        offlineChecker.onStartJob(job);
        assertEquals(1, events.getEvents().size());
    }

    /**
     * The state is null until the SDK has posted its first sticky notification, and waitUntil then
     * simply keeps polling.
     */
    private static InternetState internetState() {
        InternetStateChangedNotification state = EventBus.getDefault().getStickyEvent(InternetStateChangedNotification.class);
        return state != null ? state.getInternetState() : null;
    }

    /**
     * Polls the condition, idling the main looper and sleeping 10 ms between tries so that
     * background threads can post their results. After 10 000 ms without success it throws
     * AssertionError, and exceptions from the condition propagate unchanged.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            QuaberenTestSupport.idle();
            Thread.sleep(10);
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
        }
    }
}
