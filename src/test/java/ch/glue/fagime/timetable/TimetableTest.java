package ch.glue.fagime.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import backend.Journeys;
import backend.TransitBackend;
import ch.glue.fagime.util.HttpHelper;

/**
 * The timetable tests' ground: the backend stand-in on loopback with its clock at {@link #NOW}, and
 * the app's AsyncTasks run when a test lets them ({@link #settle()}).
 */
public abstract class TimetableTest {

    /** The stand-in's now: Friday 1 March 2024, 10:02. */
    protected static final LocalDateTime NOW = LocalDateTime.of(2024, 3, 1, 10, 2);

    protected TransitBackend backend;
    private PausedExecutorService background;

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
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        Journeys.clock = Clock.systemDefaultZone();
        backend.stop();
    }

    /** Runs the started tasks and what their results start, until nothing is left. */
    protected void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Epoch milliseconds of a local time of the test day. */
    protected static long at(int hour, int minute) {
        return NOW.withHour(hour).withMinute(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
