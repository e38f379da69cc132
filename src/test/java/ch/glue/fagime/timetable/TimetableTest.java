package ch.glue.fagime.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import backend.Journeys;
import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.QueryCache;

/**
 * The timetable tests' ground: the backend stand-in on loopback with its clock at {@link #NOW}, and
 * the app's AsyncTasks run when a test lets them ({@link #settle()}).
 */
public abstract class TimetableTest {

    /** The stand-in's now: Friday 1 March 2024, 10:02. */
    protected static final LocalDateTime NOW = LocalDateTime.of(2024, 3, 1, 10, 2);

    protected TransitBackend backend;
    private PausedExecutorService background;
    private ActivityController<MainActivity> main;

    @Before
    public void startBackend() throws Exception {
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        Journeys.clock = Clock.fixed(NOW.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackend() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        Journeys.clock = Clock.systemDefaultZone();
        backend.stop();
    }

    /** MainActivity as the launcher starts it, on the START tab after its first three seconds, its
     * start's own screens taken. */
    protected ActivityController<MainActivity> startApp() {
        // The app's static caches outlive the screens of earlier tests.
        for (TabId tab : TabId.values()) {
            QueryCache.setRoutingResults(tab, null);
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main.get().findViewById(R.id.tab_start).performClick();
        // The favorites are updated after a delay.
        settleFor(Duration.ofSeconds(3));
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // the how-to of a first start
        }
        return main;
    }

    /** Runs the started tasks and what their results start, until nothing is left. */
    protected void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started tasks and the posted work of the given time to come. */
    protected void settleFor(Duration time) {
        for (long i = time.toMillis() / 100; i > 0; i--) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    /** The device's last known location, from GPS, with the app allowed to read it. */
    public static void locateDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Epoch milliseconds of a local time of the test day. */
    protected static long at(int hour, int minute) {
        return NOW.withHour(hour).withMinute(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
