/*
 * Drives MenuActivity under Robolectric against a TransitBackend started anew for each test, whose
 * base URL reaches the app through the HttpHelper system property. setUp opens the MORE screen
 * with the "message" extra, so the first test begins on the disruption list, while the second
 * swaps fragments into menu_container with open and walks a traffic-info group into its details.
 * Both tests wait for background loads with await, which idles the main looper and polls. tearDown
 * clears the property and stops the server, so no later test talks to this backend.
 */
package ch.glue.fagime.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.TransitBackend;
import ch.glue.fagime.R;
import ch.glue.fagime.fragment.MessageFragment;
import ch.glue.fagime.fragment.TrafficInfoDetailsFragment;
import ch.glue.fagime.fragment.TrafficInfoListFragment;
import ch.glue.fagime.model.RouteDisruption;
import ch.glue.fagime.model.StationDisruption;
import ch.glue.fagime.model.TrafficInfo;
import ch.glue.fagime.model.TrafficInfoGroup;
import ch.glue.fagime.task.TrafficInfoTask;
import ch.glue.fagime.util.HttpHelper;

/**
 * Disruptions and traffic info: the MORE tab opened for a disruption notification lists
 * the disruptions of the stand-in's agency, a route's messages open; the traffic info groups open
 * their disrupted lines and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class DisruptionsTest {

    /**
     * The server for this test, stopped in tearDown; the traffic-info test also stops it early so
     * that the task's request gets no answer.
     */
    private TransitBackend backend;
    /**
     * Built in setUp for each test; every fragment checked here is shown in its menu_container.
     */
    private MenuActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TransitBackend.start(0);
        // Set before the activity is built, so the loads that setup starts go to this backend.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // As MainActivity starts the MORE tab for a disruption notification
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("message", true);
        // setup() runs create, start and resume, so the list fetch is already under way; its
        // results reach the views only when the main looper is idled.
        activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so that requests from later tests do not go to a server that is already stopped.
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    @Test
    public void notificationOpensTheDisruptionsAndARoutesMessages() {
        ListView list = activity.findViewById(R.id.listView);
        // The adapter fills asynchronously; without this wait the count checks below would see an
        // empty list.
        await(() -> list.getAdapter().getCount() > 0);

        // Route disruptions first: the lines of agency 000827 with notices valid now
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate and bind a fresh row, so the row's texts
        // can be read without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("S1", text(row, R.id.route));
        assertEquals("Bern", text(row, R.id.d1));
        assertEquals("Romont FR", text(row, R.id.d2));
        // The progress bar must be hidden once the rows have arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Stations: the one with a notice, served by the agency's lines
        activity.findViewById(R.id.station_btn).performClick();
        // The station button swaps the same ListView's content at once, so no wait is needed;
        // routes_btn swaps it back.
        assertEquals(1, list.getAdapter().getCount());
        StationDisruption station = (StationDisruption) list.getAdapter().getItem(0);
        assertEquals("Fribourg/Freiburg", station.getStation().getName());
        activity.findViewById(R.id.routes_btn).performClick();
        assertTrue(list.getAdapter().getItem(0) instanceof RouteDisruption);

        // performItemClick runs the item-click listener, and the fragment transaction it commits
        // takes effect only after the looper is idled on the next line.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // menu_container holds whichever fragment is currently shown.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        assertTrue(shown instanceof MessageFragment);
        View message = shown.requireView();
        assertEquals("Bern", text(message, R.id.d1));
        assertEquals("Romont FR", text(message, R.id.d2));
        ListView messages = message.findViewById(R.id.listView);
        assertEquals(1, messages.getAdapter().getCount());
        View messageRow = messages.getAdapter().getView(0, null, messages);
        assertEquals("Bauarbeiten Flamatt – Düdingen", text(messageRow, R.id.title));
        assertTrue(text(messageRow, R.id.text).startsWith("Wegen Bauarbeiten"));
        // Title and text are checked separately, with the text's first words and its last
        // paragraph after a blank line.
        assertTrue(text(messageRow, R.id.text).endsWith("\n\nVelos können in den Ersatzbussen nicht mitgenommen werden."));

        // Back returns to the list
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After the pop, the container holds the list fragment again, recognised here by its
        // routes button.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_container)
                .requireView().findViewById(R.id.routes_btn) != null);
    }

    @Test
    public void trafficInfoGroupsOpenTheirDisruptedLines() {
        // open returns the very fragment it commits, so drop can be called on it directly.
        TrafficInfoListFragment listFragment = open(TrafficInfoListFragment.newInstance());
        ListView groups = activity.findViewById(R.id.traffic_info_list_view);
        // The groups load in the background, like the disruptions.
        await(() -> groups.getAdapter().getCount() > 0);
        assertEquals("Züge", ((TrafficInfoGroup) groups.getAdapter().getItem(0)).getName());
        View trains = groups.getAdapter().getView(0, null, groups);
        // The trains group's badge reads "1", which matches the single disrupted-line button its
        // details show further down.
        assertEquals("1", text(trains, R.id.list_traffic_info_item_badge));
        assertEquals(View.VISIBLE, trains.findViewById(R.id.list_traffic_info_item_info_icon).getVisibility());

        // A group dragged to the top stays there when the list is loaded again
        listFragment.drop(1, 0);
        // A new fragment instance reads the order afresh, so "Busse" at position 0 shows that
        // drop(1, 0) was stored outside the first instance.
        open(TrafficInfoListFragment.newInstance());
        ListView reloaded = activity.findViewById(R.id.traffic_info_list_view);
        await(() -> reloaded.getAdapter().getCount() > 0);
        assertEquals("Busse", ((TrafficInfoGroup) reloaded.getAdapter().getItem(0)).getName());

        // After the move, "Züge" sits at position 1, so this click opens the trains group's
        // details.
        reloaded.performItemClick(reloaded.getAdapter().getView(1, null, reloaded), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        assertTrue(details instanceof TrafficInfoDetailsFragment);
        View view = details.requireView();
        assertEquals("Züge", text(view, R.id.traffic_info_details_title));
        ViewGroup disrupted = view.findViewById(R.id.traffic_info_details_disrupted_routes_button_container);
        assertEquals(1, disrupted.getChildCount());
        // R.id.foobar stays GONE until a disrupted line is selected.
        assertEquals(View.GONE, view.findViewById(R.id.foobar).getVisibility());
        // Selecting the only disrupted line shows its messages, each as title, a blank line and
        // then the text.
        disrupted.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.foobar).getVisibility());
        String shownText = text(view, R.id.traffic_info_details_disruption_messages);
        assertTrue(shownText.startsWith("Bauarbeiten Flamatt – Düdingen\n\nWegen Bauarbeiten"));
        // Tapping the selected line again hides its messages
        disrupted.getChildAt(0).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.foobar).getVisibility());

        // Without an answer the task reports none
        backend.stop();
        // The list collects whatever the callback receives; with the server stopped, a single null
        // is expected instead of an exception.
        List<TrafficInfo> received = new ArrayList<>();
        TrafficInfoTask.Callback callback = received::add;
        // The task runs in the background, and await idles the looper so that the callback posted
        // to the main thread can run.
        new TrafficInfoTask(callback).execute();
        await(() -> !received.isEmpty());
        assertNull(received.get(0));
    }

    /**
     * The fragment is added to the back stack so that the earlier one returns on back; the idle
     * applies the commit before the caller looks up its views.
     */
    private <F extends Fragment> F open(F fragment) {
        // As BaseMenu opens the menu's fragments
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_container, fragment).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if there is none.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets the background tasks answer and their results reach the main thread. */
    static void await(BooleanSupplier condition) {
        // Ten-second deadline, shared with MenuTest, which calls this method; the condition is
        // checked right after each idle, so a result that has already been delivered returns
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the deadline the test fails with "timed out" instead of hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short pause gives the background threads time to finish their HTTP calls before
            // the next idle.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
