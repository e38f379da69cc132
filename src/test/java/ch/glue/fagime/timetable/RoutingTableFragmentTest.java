/*
 * Adds RoutingTableFragment for a query at 10:00 to a bare FragmentActivity, then calls
 * updateFragment() and settle() and reads the table. A favorite from a station to an address shows
 * three connections with two separator rows between them, each with departure, ride arrival,
 * duration and one more value. A tap on a connection starts ConnectionActivity. A GeoPoint with no
 * position set gives the no_location text. A refusing backend gives the no-routes text and an
 * empty table, and a later updateFragment() against the working backend fills the table again.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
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

import java.util.Date;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.fragment.RoutingTableFragment;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.HttpHelper;

/**
 * On the start screen: a favorite connection's next three connections (RoutingTableFragment,
 * as RoutingWidget adds it and updates it once shown); no position, no route; a failed search.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTableFragmentTest extends TimetableTest {

    private FragmentActivity activity;

    /**
     * updateFragment() follows commitNow(), when the fragment is already shown; the caller reads
     * the view only after settle().
     */
    private RoutingTableFragment show(QLocation from, QLocation to) {
        Query query = new Query();
        query.setFrom(from);
        query.setTo(to);
        query.setDateTime(new Date(at(10, 0)));
        RoutingTableFragment fragment = RoutingTableFragment.newInstance(query, false);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.updateFragment();
        settle();
        return fragment;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNextThreeConnectionsOfAFavoriteAndOpensOne() {
        Station bern = new Station();
        bern.setHid("8507000");
        bern.setName("Bern");
        Address romontStreet = new Address();
        romontStreet.setKey("address:1");
        romontStreet.setName("Rue de Romont 10, Fribourg");
        View view = show(bern, romontStreet).getView();

        assertEquals("Bern", text(view, R.id.connection_name));
        assertEquals(View.GONE, view.findViewById(R.id.pbHeaderProgress).getVisibility());
        ViewGroup table = view.findViewById(R.id.routing_table);
        assertEquals(5, table.getChildCount()); // three connections, two separators
        // Rows 0, 2 and 4 are connections and rows 1 and 3 separators, from 10:00 to 11:00.
        assertEquals("10:00", text(table.getChildAt(0), R.id.ab));
        assertEquals("10:23", text(table.getChildAt(0), R.id.an)); // the ride's arrival, before the walk
        // Children 3 and 4 are read by position: the duration 00:27 runs from 10:00 to the end of
        // the walk, past the 10:23 ride arrival, followed by the value 1.
        assertEquals("00:27", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(3)).getText().toString());
        assertEquals("1", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(4)).getText().toString());
        assertEquals("11:00", text(table.getChildAt(4), R.id.ab));

        // Child 2 is the middle connection; clicking the row itself starts ConnectionActivity.
        table.getChildAt(2).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void withoutAPositionOrAnswerItSaysSo() {
        Station bern = new Station();
        bern.setHid("8507000");
        bern.setName("Bern");
        // A new GeoPoint has no coordinates, so as the origin it gives no position to route from
        // and the fragment shows no_location.
        View noPosition = show(new GeoPoint(), bern).getView();
        assertEquals(activity.getString(R.string.no_location), text(noPosition, R.id.no_routes_text));
        assertEquals(View.VISIBLE, noPosition.findViewById(R.id.no_routes_text).getVisibility());

        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        Station romont = new Station();
        romont.setHid("8504014");
        romont.setName("Romont FR");
        RoutingTableFragment failing = show(bern, romont);
        View failed = failing.getView();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.no_routes_text).getVisibility());
        // The failed search leaves the table without rows and shows no_routes_text.
        assertEquals(0, ((ViewGroup) failed.findViewById(R.id.routing_table)).getChildCount());

        // A search that failed does not block the next one: once the backend answers, the rows show.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        // backend.baseUrl() is the base test's server; the same fragment is updated again and must
        // now show five rows.
        failing.updateFragment();
        settle();
        assertEquals(5, ((ViewGroup) failed.findViewById(R.id.routing_table)).getChildCount());
    }
}
