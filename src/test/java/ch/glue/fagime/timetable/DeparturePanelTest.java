/*
 * Drives DeparturePanel inside a SlidingUpPanelLayout built by hand on a plain AppCompatActivity.
 * It feeds the panel a Station with only a hid and a name, then checks what the panel lists after
 * settle(). Panel events reach the test through the PanelCallbacks stub, which records the
 * station, route and direction callbacks as strings in told so their order can be asserted; the
 * other callbacks do nothing. The first test goes from all departures through the S1 line and its
 * Bern direction to the trip intent that a tapped row starts. The second points HttpHelper's
 * backend property at a port that refuses the request and checks that the panel ends empty with
 * its progress bar gone.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.widget.DeparturePanel;
import ch.glue.fagime.widget.PanelCallbacks;

/**
 * A station's departures in the map screen's panel (DeparturePanel), narrowed to a line and
 * a direction; a tapped departure opens its trip.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturePanelTest extends TimetableTest {

    /**
     * Log of the panel callbacks in the order they arrive; the first test compares it as a whole,
     * so each recorded callback must add exactly one entry.
     */
    private final List<String> told = new ArrayList<>();

    private final PanelCallbacks callbacks = new PanelCallbacks() {
        public void onStationSelected(StationExtra station) {
            told.add("station " + station.getName());
        }

        // Records the direction name and how many departures come with it, so the assertion also
        // checks the filtered count (4 for Bern).
        public void onDirectionSelected(StationExtra station, RouteExtra route, Direction direction, List<Departure> departures) {
            told.add("direction " + direction.getName() + " " + departures.size());
        }

        public void onTicketClicked(StationExtra station) {
        }

        public void onRouteSelected(StationExtra station, RouteExtra route) {
            // A null route is recorded as "route null" instead of throwing, so even a call without
            // a route shows up in told.
            told.add("route " + (route != null ? route.getRoute().getName() : null));
        }

        public void onVon(QLocation location) {
        }

        public void onNach(QLocation location) {
        }

        public void onFavoriteAdded(IFavorite favorite) {
        }

        public void onFavoriteRemoved(IFavorite favorite) {
        }
    };

    /**
     * Reads the text of the TextView with this id under row; a missing id ends in a
     * NullPointerException and a view of another type in a ClassCastException, and either fails
     * the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AppCompatActivity activity;
    private SlidingUpPanelLayout slidingLayout;

    /** The panel of the map screen, showing Fribourg/Freiburg. */
    private void showFribourg() {
        // setup() takes the activity through create, start and resume, so setContentView and the
        // clicks below act on a resumed screen.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        slidingLayout = new SlidingUpPanelLayout(activity);
        // The sliding layout takes its main content as the first child and the panel as the
        // second, so an empty FrameLayout goes in before the inflated departure_panel.
        slidingLayout.addView(new FrameLayout(activity));
        LayoutInflater.from(activity).inflate(R.layout.departure_panel, slidingLayout, true);
        activity.setContentView(slidingLayout);
        // The panel gets the layout that holds the inflated departure_panel, whose title, list and
        // route views the test then reads directly.
        DeparturePanel panel = new DeparturePanel(slidingLayout, callbacks);

        Station fribourg = new Station();
        fribourg.setHid("8504100");
        fribourg.setName("Fribourg/Freiburg");
        // Only the hid and the name are set; the departures are read only after settle(), once the
        // panel's request has had its turn.
        panel.refreshPanel(fribourg);
        settle();
    }

    @Test
    public void showsTheStationsDeparturesByLineAndDirectionAndOpensTheTripOfOne() {
        showFribourg();

        assertEquals("Fribourg/Freiburg", text(slidingLayout, R.id.panel_title));
        ListView list = slidingLayout.findViewById(R.id.listView);
        // Both directions of the S1 from 10:02 on, in time order.
        assertEquals(8, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("10:18", text(first, R.id.time));
        assertEquals("Bern", text(first, R.id.direction));
        // The platform is compared through connection_perron formatted with "2", so the check does
        // not depend on the string's wording or language.
        assertEquals(activity.getString(R.string.connection_perron, "2"), text(first, R.id.perron));
        assertEquals("10:23", text(list.getAdapter().getView(1, null, list), R.id.time));
        assertEquals("Romont FR", text(list.getAdapter().getView(1, null, list), R.id.direction));

        // The line S1, then its direction to Bern.
        TextView line = slidingLayout.findViewById(R.id.routeView);
        assertEquals("S1", line.getText().toString());
        // Tapping the line shows the direction chooser, whose left and right labels are the two
        // directions seen in the first rows.
        line.performClick();
        assertEquals(View.VISIBLE, slidingLayout.findViewById(R.id.direction_container).getVisibility());
        assertEquals("Romont FR", text(slidingLayout, R.id.direction_left));
        assertEquals("Bern", text(slidingLayout, R.id.direction_right));
        // dr_container is the right-hand choice, Bern: of the 8 rows only 4 stay, and each of them
        // heads to Bern.
        slidingLayout.findViewById(R.id.dr_container).performClick();
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("Bern", ((Departure) list.getAdapter().getItem(i)).getDirection());
        }
        // Exactly three calls in this order: the station on refresh, then the route and the
        // direction from the two taps.
        assertEquals(List.of("station Fribourg/Freiburg", "route S1", "direction Bern 4"), told);

        // The 10:48 to Bern opens its trip, with the later departures that way to choose from.
        list.performItemClick(null, 1, 1);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertNotNull(trip);
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        Trip run = trip.getExtras().getParcelable("trip");
        assertEquals("S1.1.202403011030@8504100", run.getId());
        assertEquals("Bern", run.getDirection());
        assertEquals("S1", run.getRoute().getName());
        // The trip gets the departures from the tapped one on: 4 Bern rows minus the earlier 10:18
        // leave 3, from 10:48 to 11:48.
        ArrayList<Departure> later = trip.getExtras().getParcelableArrayList("departures");
        assertEquals(3, later.size());
        assertEquals("10:48", later.get(0).getDepartureTime());
        assertTrue(later.get(2).getDepartureTime().equals("11:48"));
    }

    @Test
    public void aFailedRequestLeavesTheStationWithoutDepartures() {
        // Nothing listens on port 1 of the loopback address, so the panel's request fails.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        showFribourg();

        assertEquals("Fribourg/Freiburg", text(slidingLayout, R.id.panel_title));
        assertEquals(0, ((ListView) slidingLayout.findViewById(R.id.listView)).getAdapter().getCount());
        // With no answer, no line buttons are added to route_container, and the progress bar is
        // hidden again instead of being left spinning.
        assertEquals(0, ((ViewGroup) slidingLayout.findViewById(R.id.route_container)).getChildCount());
        assertEquals(View.GONE, slidingLayout.findViewById(R.id.station_progress_bar).getVisibility());
    }
}
