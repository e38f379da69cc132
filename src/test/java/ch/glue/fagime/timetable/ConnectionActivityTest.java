package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.task.RoutingTask;

/**
 * Job 5: a connection opens ConnectionActivity with its rides and walks, their attributes, its
 * disruption, and a ride's stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest extends TimetableTest {

    private final List<List<RoutingResult>> answers = new ArrayList<>();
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

    @Test
    public void showsTheRidesAndWalksOfAConnectionWithAttributesDisruptionAndStops() {
        Query query = new Query();
        query.setFrom(station("8507000", "Bern"));
        query.setTo(station("8577741", "Granges-Paccot, Portes-de-Fribourg"));
        query.setDateTime(new Date(at(10, 0)));
        new RoutingTask(RuntimeEnvironment.getApplication(), callback, 1, true).execute(query);
        settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)
                .putExtra("rr", answers.get(0).get(0));

        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();

        assertTrue(text(activity.getWindow().getDecorView(), R.id.from).startsWith("Bern"));
        assertEquals("Granges-Paccot, Portes-de-Fribourg", text(activity.getWindow().getDecorView(), R.id.to));
        ViewGroup rows = activity.findViewById(R.id.connection_activity_connection_rows_container);
        assertEquals(4, rows.getChildCount()); // train, walk, bus, arrival
        View train = rows.getChildAt(0);
        assertEquals("10:00", text(train, R.id.time));
        assertEquals("Bern", text(train, R.id.station));
        assertEquals(activity.getString(R.string.connection_route_prefix_first) + " S1", text(train, R.id.route));
        assertEquals(activity.getString(R.string.connection_perron, "1"), text(train, R.id.perron));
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
        assertEquals(4, legend.getChildCount());
        assertEquals(activity.getString(R.string.ticket_requirements), ((TextView) legend.getChildAt(0)).getText().toString());
        assertEquals("NF", text(legend.getChildAt(1), R.id.attr));

        // The train's stops: where it leaves from, on to Fribourg, and on to where it ends.
        train.findViewById(R.id.mainView).performClick();
        assertEquals(View.VISIBLE, train.findViewById(R.id.subView).getVisibility());
        ViewGroup stops = train.findViewById(R.id.subsegements);
        assertEquals(5, stops.getChildCount());
        assertEquals("Bern", text(stops.getChildAt(0), R.id.station));
        assertEquals("Fribourg/Freiburg", text(stops.getChildAt(3), R.id.station));
        assertEquals("10:23", text(stops.getChildAt(3), R.id.time));
        assertEquals("Romont FR", text(stops.getChildAt(4), R.id.station));
        train.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, train.findViewById(R.id.subView).getVisibility());
    }
}
