/*
 * Checks DepartureFragment, which shows a station's next departures, from the start screen and
 * from a bare host. In the first test, Fribourg is saved as a favorite and MainActivity starts
 * with its fragment. A tap on a departure there switches to the map tab and shows the station's
 * panel, and a departure in the panel starts TripActivity. In the second test the fragment sits in
 * a plain AppCompatActivity, so a tap starts MainActivity through an intent. That intent is then
 * used to build MainActivity and check its panel.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.fragment.DepartureFragment;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.Trip;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.FavoriteHelper;

/**
 * From the start screen: a favorite station's next three departures (DepartureFragment,
 * as RoutingWidget adds it); a tapped one opens the station's departures in the map screen's panel
 * (DeparturePanel), and a departure there opens its trip.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureFragmentTest extends TimetableTest {

    private static Station fribourg() {
        Station fribourg = new Station();
        fribourg.setHid("8504100");
        fribourg.setName("Fribourg/Freiburg");
        // The station carries a position as well as its hid and name.
        fribourg.setLatLng(new LatLng(46.80320, 7.15100));
        return fribourg;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aFavoriteStationsNextDeparturesOpenItsPanelAndATrip() {
        Station fribourg = fribourg();
        // The station must be a favorite before startApp, so the start screen adds a
        // DepartureFragment for it.
        FavoriteHelper.saveFavorite(RuntimeEnvironment.getApplication(), fribourg, -1);
        MainActivity activity = startApp().get();

        DepartureFragment favorite = null;
        // The loop keeps the last DepartureFragment found; the test expects exactly one, and
        // favorite stays null if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DepartureFragment) {
                favorite = (DepartureFragment) fragment;
            }
        }
        View view = favorite.getView();
        assertEquals("Fribourg/Freiburg", text(view, R.id.departure_name));
        ListView list = view.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // getView with a null convert view builds a fresh row from the adapter, so its texts can
        // be read without laying out the list.
        View next = list.getAdapter().getView(0, null, list);
        assertEquals("10:18", text(next, R.id.time));
        assertEquals("Bern", text(next, R.id.direction));
        // Departures are in time order: 10:18 to Bern first, then 10:23.
        assertEquals("10:23", text(list.getAdapter().getView(1, null, list), R.id.time));

        // The 10:23 to Romont: the map tab with the station's panel.
        list.getAdapter().getView(1, null, list).performClick();
        // settle lets the tab switch and the panel load the station's departures before they are
        // checked.
        settle();
        assertEquals(TabId.MAP, activity.getSelectedTab());
        View panel = activity.findViewById(R.id.sliding_layout);
        assertEquals("Fribourg/Freiburg", text(panel, R.id.panel_title));
        ListView departures = panel.findViewById(R.id.listView);
        // The panel's list has the same order as the fragment's, so index 1 is again the 10:23 to
        // Romont FR.
        assertEquals("Romont FR", text(departures.getAdapter().getView(1, null, departures), R.id.direction));

        departures.performItemClick(null, 1, 1);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        // The trip is handed over as a Parcelable extra; its direction must match the tapped
        // departure.
        assertEquals("Romont FR", ((Trip) trip.getExtras().getParcelable("trip")).getDirection());
    }

    /** A favorite station's departure tapped outside the map screen opens the station's panel in a new one. */
    @Test
    public void aDepartureTappedOutsideTheMapScreenOpensItsPanelThere() {
        Station fribourg = fribourg();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DepartureFragment favorite = DepartureFragment.newInstance(fribourg);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, favorite).commitNow();
        // Outside the start screen nothing loads the departures, so updateFragment is called here
        // and settle waits for the answer.
        favorite.updateFragment();
        settle();

        // The 10:23 to Romont: the fragment starts the map screen with the station's departures.
        ListView list = favorite.getView().findViewById(R.id.listView);
        list.getAdapter().getView(1, null, list).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The started intent is replayed into a new MainActivity, which must open the station's
        // panel from it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        View panel = main.get().findViewById(R.id.sliding_layout);
        assertEquals("Fribourg/Freiburg", text(panel, R.id.panel_title));
        // Ends the activity's lifecycle in order, pause then stop then destroy, so it does not
        // outlive the test.
        main.pause().stop().destroy();
    }
}
