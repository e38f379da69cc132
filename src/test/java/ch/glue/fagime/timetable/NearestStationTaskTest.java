/*
 * Runs NearestStationTask directly with a position and collects each result from its callback in
 * found. It then builds rows the way the start screen does: the departures of all the station's
 * lines are merged, sorted and cut to the first three, then shown through DepartureWidgetAdapter.
 * A null position gives a null station. A device located near the Tilleul/Cathédrale stop gives
 * that stop, with one line in two directions.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.DepartureWidgetAdapter;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.task.NearestStationTask;
import ch.glue.fagime.util.Helper;

/**
 * The station nearest to the device's location (Robolectric's location manager) with its
 * next departures, shown as the start screen's nearest-station rows are.
 */
@RunWith(RobolectricTestRunner.class)
public class NearestStationTaskTest extends TimetableTest {

    /**
     * Each callback result is appended, null included, and nearestTo reads the last entry as the
     * result of its run.
     */
    private final List<StationExtra> found = new ArrayList<>();

    private StationExtra nearestTo(LatLng position) {
        // If no callback has reached found after settle(), get(-1) throws
        // IndexOutOfBoundsException and fails the test.
        new NearestStationTask(found::add).execute(position);
        settle();
        return found.get(found.size() - 1);
    }

    @Test
    public void findsTheStationNearestToTheDeviceWithItsNextDepartures() {
        Application app = RuntimeEnvironment.getApplication();
        // No location permission: no position, and no station.
        assertNull(Helper.getLastKnownLocation(app));
        assertNull(nearestTo(null));

        locateDevice(46.8060, 7.1610);

        StationExtra nearest = nearestTo(Helper.getLastKnownLocation(app));
        assertEquals("Fribourg, Tilleul/Cathédrale", nearest.getName());
        assertEquals(1, nearest.getRoutes().size());
        // The single line has departures in both its directions, which is why the merged rows
        // alternate between Granges-Paccot and Fribourg, Gare.
        assertEquals(2, nearest.getRoutes().get(0).getDirectionCount());

        // The next three departures of all lines, as NearestStationFragment lists them.
        List<Departure> departures = new ArrayList<>();
        for (RouteExtra route : nearest.getRoutes()) {
            departures.addAll(route.getDepartures());
        }
        // Sorting uses Departure's natural order, which puts 10:04 before 10:09 across directions;
        // subList(0, 3) throws if fewer than three departures came back.
        Collections.sort(departures);
        // The listener does nothing because only getView is exercised.
        DepartureWidgetAdapter adapter = new DepartureWidgetAdapter(app, R.layout.departure_widget_list,
                departures.subList(0, 3), departure -> { });
        String[][] expected = {{"10:04", "Granges-Paccot, Portes-de-Fribourg"}, {"10:09", "Fribourg, Gare"},
                {"10:19", "Granges-Paccot, Portes-de-Fribourg"}};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, new FrameLayout(app));
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.time)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.direction)).getText().toString());
            // Each row's pin shows the line's name, "1".
            assertEquals("1", ((TextView) row.findViewById(R.id.rectanglePinView)).getText().toString());
        }
    }
}
