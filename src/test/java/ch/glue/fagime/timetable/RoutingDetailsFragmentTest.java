/*
 * Adds RoutingDetailsFragment for a Bern to Romont FR query at 10:00 to a bare FragmentActivity
 * and reads its views after settle(). The fragment reports each finished search to its callback,
 * and the test gathers these in finished. The head shows the first connection and routing_table
 * the following ones. The later and earlier buttons each start a new search, and a tap on
 * main_connection starts ConnectionActivity with that connection. onRefresh against a refusing
 * backend shows that a failed search reports null while the last connections stay on screen.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.HttpHelper;

/**
 * On the screen: the connections of a query in RoutingDetailsFragment (as RoutingWidget shows
 * it), earlier and later ones, and a tapped connection opening its details.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingDetailsFragmentTest extends TimetableTest {

    /**
     * One entry per finished search, in order: the first load, later, earlier and the failed
     * refresh make four, and only the last is null.
     */
    private final List<List<RoutingResult>> finished = new ArrayList<>();
    private FragmentActivity activity;
    private View view;

    private static Station station(String hid, String name) {
        Station station = new Station();
        station.setHid(hid);
        station.setName(name);
        return station;
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Departure time in the given row of routing_table, read from its ab view.
     */
    private String tableDeparture(int row) {
        return ((TextView) ((ViewGroup) view.findViewById(R.id.routing_table)).getChildAt(row).findViewById(R.id.ab))
                .getText().toString();
    }

    @Test
    public void showsTheConnectionsEarlierAndLaterOnesAndOpensOne() {
        Query query = new Query();
        query.setFrom(station("8507000", "Bern"));
        query.setTo(station("8504014", "Romont FR"));
        query.setDateTime(new Date(at(10, 0)));
        RoutingDetailsFragment fragment = RoutingDetailsFragment.newInstance(query);
        // Both are set before the fragment is added, so the search it starts when added also
        // reports to finished.
        fragment.setSelectedTab(TabId.MAP);
        fragment.setCallbacks(finished::add);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow() runs the transaction at once, so the fragment has a view when getView() is
        // called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        view = fragment.getView();

        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
        assertEquals("10:00", text(R.id.abTime));
        assertEquals("10:41", text(R.id.anTime));
        // From 10:00 to 10:41 in hours and minutes gives 00:41.
        assertEquals("00:41", text(R.id.duration));
        assertEquals("1", text(R.id.perron));
        // sw is the number of changes: none on this direct S1.
        assertEquals("0", text(R.id.sw));
        ViewGroup routes = view.findViewById(R.id.routes);
        assertEquals("S1", ((TextView) routes.getChildAt(0)).getText().toString());
        ViewGroup table = view.findViewById(R.id.routing_table);
        // Below the 10:00 head the table holds seven connections, half-hourly from 10:30 to 13:30.
        assertEquals(7, table.getChildCount());
        assertEquals("10:30", tableDeparture(0));
        assertEquals("13:30", tableDeparture(6));

        // Later asks for connections after the ones shown: the first one now leaves at 14:00, half
        // an hour after the table's last, 13:30.
        view.findViewById(R.id.later_btn).performClick();
        settle();
        assertEquals("14:00", text(R.id.abTime));

        view.findViewById(R.id.earlier_btn).performClick();
        settle();
        // Arriving by a minute before the first arrival shown (14:41): the eight before.
        assertEquals("10:00", text(R.id.abTime));
        assertEquals("13:30", tableDeparture(6));

        // The tapped connection goes to ConnectionActivity as the serializable extra "rr"; after
        // earlier it is the 10:00 one again.
        view.findViewById(R.id.main_connection).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), details.getComponent().getClassName());
        RoutingResult shown = (RoutingResult) details.getSerializableExtra("rr");
        assertEquals("10:00", shown.getDepartureString());

        // A failed search leaves the connections shown and tells the widget of no result.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        // onRefresh starts a fourth search while the backend property still points at the refusing
        // port.
        fragment.onRefresh();
        settle();
        assertEquals(4, finished.size());
        assertNull(finished.get(3));
        assertEquals("10:00", text(R.id.abTime));
        // The list from the first load is still there; only the failed search gave null.
        assertNotNull(finished.get(0));
    }
}
