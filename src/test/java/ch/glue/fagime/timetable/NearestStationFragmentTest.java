/*
 * Starts the app with the base test's startApp() twice, once before and once after locateDevice().
 * Each time it picks the NearestStationFragment out of the start screen's fragments and reads its
 * view. Without a location the fragment shows the no_location text. With the device placed near
 * the Tilleul/Cathédrale stop it shows that stop, the buy button and its next departures in time
 * order.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.NearestStationFragment;

/**
 * On the start screen: the favorite "closest station" that a first start adds
 * (NearestStationFragment) shows the station nearest to the device's location (Robolectric's
 * location manager) with its next departures; without a location, the note.
 */
@RunWith(RobolectricTestRunner.class)
public class NearestStationFragmentTest extends TimetableTest {

    /**
     * Returns the view of the first NearestStationFragment among the main activity's fragments and
     * fails the test if there is none; each call runs startApp() again.
     */
    private View show() {
        for (Fragment fragment : startApp().get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NearestStationFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no closest station on the start screen");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStationNearestToTheDeviceWithItsDepartures() {
        Application app = RuntimeEnvironment.getApplication();
        View unknown = show();
        assertEquals(app.getString(R.string.no_location), text(unknown, R.id.no_routes_text_dep));

        // A position near the stop named below, which the fragment must pick as the nearest.
        locateDevice(46.8060, 7.1610);

        View view = show();
        assertEquals("Fribourg, Tilleul/Cathédrale", text(view, R.id.departure_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.buy_button).getVisibility());
        ListView list = view.findViewById(R.id.listView);
        // Three rows, earliest first: 10:04 to Granges-Paccot, then 10:09 to Fribourg, Gare.
        assertEquals(3, list.getAdapter().getCount());
        View next = list.getAdapter().getView(0, null, list);
        assertEquals("10:04", text(next, R.id.time));
        assertEquals("Granges-Paccot, Portes-de-Fribourg", text(next, R.id.direction));
        assertEquals("10:09", text(list.getAdapter().getView(1, null, list), R.id.time));
        assertEquals("Fribourg, Gare", text(list.getAdapter().getView(1, null, list), R.id.direction));
    }
}
