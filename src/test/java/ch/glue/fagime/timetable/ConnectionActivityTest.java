/*
 * Checks ConnectionActivity against a connection that RoutingTask finds for Bern to Granges-Paccot
 * at 10:00, using at and settle from TimetableTest. connection runs the task and returns the first
 * result, which each test passes to the activity as the "rr" extra. The first test reads the rows,
 * the disruption message, the hidden ticket button, the attribute legend and the expanded stop
 * list of the train. The second opens the map, checks through ShadowSupportMapFragment's
 * FakeGoogleMap that one polyline runs from the first ride's start to where it is left, and closes
 * the map with its flap.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ch.glue.fagime.R;
import ch.glue.fagime.ShadowSupportMapFragment;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.task.RoutingTask;
import maprenderer.FakeGoogleMap;

/**
 * A connection opens ConnectionActivity with its rides and walks, their attributes, its
 * disruption, a ride's stops, and its map.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest extends TimetableTest {

    /**
     * Each callback call adds one list of results; connection reads only the first.
     */
    private final List<List<RoutingResult>> answers = new ArrayList<>();
    /**
     * Held as a field so the callback stays reachable for the whole test while the task answers.
     */
    private final RoutingTask.RoutingCallback callback = answers::add;

    private static Station station(String hid, String name) {
        Station station = new Station();
        station.setHid(hid);
        station.setName(name);
        return station;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The connection of 10:00 from Bern to Granges-Paccot, as the backend finds it. */
    private RoutingResult connection() {
        // The date is set to 10:00 of the test day through at, so the connection found is the one
        // the row times below expect.
        Query query = new Query();
        query.setFrom(station("8507000", "Bern"));
        query.setTo(station("8577741", "Granges-Paccot, Portes-de-Fribourg"));
        query.setDateTime(new Date(at(10, 0)));
        new RoutingTask(RuntimeEnvironment.getApplication(), callback, 1, true).execute(query);
        // settle lets the background routing finish and its callback run before the answers are
        // read.
        settle();
        return answers.get(0).get(0);
    }

    /**
     * Rounds to five decimals with Locale.ROOT so the separator is always a dot, e.g. 46.8032,
     * 7.151 gives "46.80320 7.15100".
     */
    private static String point(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.5f %.5f", latitude, longitude);
    }

    @Test
    public void showsTheRidesAndWalksOfAConnectionWithAttributesDisruptionAndStops() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)
                .putExtra("rr", connection());

        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();

        assertTrue(text(activity.getWindow().getDecorView(), R.id.from).startsWith("Bern"));
        assertEquals("Granges-Paccot, Portes-de-Fribourg", text(activity.getWindow().getDecorView(), R.id.to));
        ViewGroup rows = activity.findViewById(R.id.connection_activity_connection_rows_container);
        // The walk row is named by its end station, Fribourg/Freiburg, where the train is left.
        assertEquals(4, rows.getChildCount()); // train, walk, bus, arrival
        View train = rows.getChildAt(0);
        assertEquals("10:00", text(train, R.id.time));
        assertEquals("Bern", text(train, R.id.station));
        assertEquals(activity.getString(R.string.connection_route_prefix_first) + " S1", text(train, R.id.route));
        assertEquals(activity.getString(R.string.connection_perron, "1"), text(train, R.id.perron));
        // The train row shows two attribute icons; the legend lists three, so the other row's
        // attributes add to them.
        assertEquals(2, ((ViewGroup) train.findViewById(R.id.attribute_container)).getChildCount());
        assertEquals(activity.getString(R.string.connection_foot_way), text(rows.getChildAt(1), R.id.route));
        assertEquals("Fribourg/Freiburg", text(rows.getChildAt(1), R.id.station));
        assertEquals(activity.getString(R.string.connection_route_prefix) + " 1", text(rows.getChildAt(2), R.id.route));
        assertEquals("10:43", text(rows.getChildAt(3), R.id.time));
        assertEquals("Granges-Paccot, Portes-de-Fribourg", text(rows.getChildAt(3), R.id.station));

        // The bus's disruption on top; no tickets: the buy button hidden, the requirements noted
        // above the three attributes in the legend.
        ViewGroup messages = activity.findViewById(R.id.connection_activity_message_container);
        assertEquals(1, messages.getChildCount());
        assertEquals("Tilleul/Cathédrale: stop moved", text(messages.getChildAt(0), R.id.title));
        assertEquals(View.GONE, activity.findViewById(R.id.connection_activity_ticket_button).getVisibility());
        ViewGroup legend = activity.findViewById(R.id.connection_activity_attribute_legend);
        // Four children: the requirements note first, then one entry for each of the three
        // attributes, NF first.
        assertEquals(4, legend.getChildCount());
        assertEquals(activity.getString(R.string.ticket_requirements), ((TextView) legend.getChildAt(0)).getText().toString());
        assertEquals("NF", text(legend.getChildAt(1), R.id.attr));

        // The train's stops: where it leaves from, on to Fribourg, and on to where it ends.
        train.findViewById(R.id.mainView).performClick();
        assertEquals(View.VISIBLE, train.findViewById(R.id.subView).getVisibility());
        ViewGroup stops = train.findViewById(R.id.subsegements);
        // Five stops: the train goes on past Fribourg/Freiburg (index 3) to Romont FR, where it
        // ends, and both are listed.
        assertEquals(5, stops.getChildCount());
        assertEquals("Bern", text(stops.getChildAt(0), R.id.station));
        assertEquals("Fribourg/Freiburg", text(stops.getChildAt(3), R.id.station));
        assertEquals("10:23", text(stops.getChildAt(3), R.id.time));
        assertEquals("Romont FR", text(stops.getChildAt(4), R.id.station));
        train.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, train.findViewById(R.id.subView).getVisibility());
    }

    @Test
    public void theMapDrawsEachRideToWhereItIsLeftAndItsFlapClosesIt() {
        RoutingResult connection = connection();
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("rr", connection)).setup().get();
        activity.findViewById(R.id.connection_activity_map_button).performClick();
        // settle lets the map fragment attach and draw before its shapes are read.
        settle();
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.connection_activity_map_container);
        // The shadow gives the fake map that recorded every shape the screen drew.
        FakeGoogleMap renderer = Shadow.<ShadowSupportMapFragment>extract(
                map.getChildFragmentManager().findFragmentById(R.id.map_fragment)).map();

        // The S1 from Bern on to Fribourg/Freiburg, where the walk begins, not one stop short.
        List<String> lines = new ArrayList<>();
        // Each polyline is reduced to "first to last" point text, so the assertion can match it
        // against the ride's ends regardless of points in between.
        for (FakeGoogleMap.Shape line : renderer.polylines()) {
            List<LatLng> points = line.polyline().getPoints();
            LatLng first = points.get(0), last = points.get(points.size() - 1);
            lines.add(point(first.latitude, first.longitude) + " to " + point(last.latitude, last.longitude));
        }
        QLocation from = connection.getFirst().getFrom(), to = connection.getFirst().getTo();
        // The list of all drawn lines is the failure message, so a mismatch shows where each line
        // ended.
        assertTrue(lines.toString(), lines.contains(point(from.getLatLng().getLatitude(), from.getLatLng().getLongitude())
                + " to " + point(to.getLatLng().getLatitude(), to.getLatLng().getLongitude())));

        activity.findViewById(R.id.map_flap).performClick();
        settle();
        // Closing through the flap must remove the map fragment, leaving the container empty.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.connection_activity_map_container)).getChildCount());
    }
}
