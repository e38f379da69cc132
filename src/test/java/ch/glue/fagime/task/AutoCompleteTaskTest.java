/*
 * Runs the place-search task against a local backend started for each test, and checks the list it
 * hands to its callback. Each test points HttpHelper at the backend through a system property and
 * clears it afterwards, so the order is start, set property, run, clear, stop. The search helper
 * blocks on the task's background result and then drains the main looper, because the callback
 * only runs there.
 */
package ch.glue.fagime.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import backend.TransitBackend;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.HttpHelper;

/**
 * Place search while typing through HttpHelper, with the backend setting, to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTaskTest {

    private static final String SEARCH = "https://webplattform-prod.transit.example/webplattform/mobile/geo/search";

    private TransitBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the backend take a free port; its base URL is read back on the next line.
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
    }

    @After
    public void stopBackend() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    private List<QLocation> search(String... params) throws Exception {
        List<List<QLocation>> results = new ArrayList<>();
        // The task holds its callback weakly: this reference keeps it alive.
        AutoCompleteTask.Callback callback = (query, result) -> results.add(result);
        // get() waits only for the background work; the callback is posted to the main looper and
        // has not run yet when this returns.
        new AutoCompleteTask(SEARCH, callback).execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        Reference.reachabilityFence(callback);
        // One execute produces one callback, so index 0 is the only result; if the callback never
        // ran, this throws IndexOutOfBoundsException and fails the test.
        return results.get(0);
    }

    @Test
    public void listsThePlacesThatMatchTheTypedText() throws Exception {
        List<QLocation> bern = search("bern");
        assertEquals(2, bern.size());
        assertTrue(bern.get(0) instanceof Station);
        assertEquals("Bern", bern.get(0).getName());

        List<QLocation> nearFribourg = search("fribourg", "46.8062", "7.1617");
        assertEquals("Fribourg, Tilleul/Cathédrale", nearFribourg.get(0).getName());
        assertTrue(nearFribourg.size() > 3);

        // Text with no match must come back as an empty list, not null, or isEmpty would throw.
        assertTrue(search("zzz").isEmpty());
        assertTrue(search("b").isEmpty()); // too short: no request
    }
}
