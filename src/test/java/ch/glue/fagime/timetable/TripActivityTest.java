/*
 * Starts TripActivity directly with the intent that a course stop would send, settles its loading
 * task and checks the run it shows. The first test reads the row of time buttons, the stops list
 * and the messages, then taps another time and checks that the same list shows that run's stops.
 * The second test passes a course with no departure at the stop and expects the activity to close
 * with a toast. Rows are read through the adapter's getView, not through the laid-out children.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Trip;

/**
 * A departure opens TripActivity with the stops of its run; another time of the same line
 * and direction shows that run.
 */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest extends TimetableTest {

    /** The intent a stop of a line's course opens the trip with (CourseFragment). */
    private static Intent tripFrom(String hid, String courseKey) {
        // Only the route's id, name and vehicle and the trip's direction are filled in; the stop
        // comes as the "hid" extra and the course as "courseKey".
        Route line = new Route();
        line.setRouteId("1");
        line.setName("1");
        line.setVehicleId(1);
        Trip trip = new Trip();
        trip.setRoute(line);
        trip.setDirection("Granges-Paccot, Portes-de-Fribourg");
        // The cast picks the Parcelable overload of putExtra for the trip.
        return new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .putExtra("hid", hid).putExtra("courseKey", courseKey).putExtra("trip", (android.os.Parcelable) trip);
    }

    /**
     * Builds a fresh row for the position with no recycled view and returns the text of the view
     * with the given id in it, so any position can be read whether or not it is laid out.
     */
    private static String stop(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStopsOfTheNextRunAndOfAnotherChosenTime() {
        // settle lets the trip's loading task and its result run before any view is read.
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, tripFrom("8577738", "1.0")).setup().get();
        settle();

        ViewGroup times = activity.findViewById(R.id.trip_activity_departure_times_container);
        // Eight departure times; with the clock fixed at 10:02, the first one, 10:04, is the next
        // run and is selected from the start.
        assertEquals(8, times.getChildCount());
        assertEquals("10:04", ((TextView) times.getChildAt(0)).getText().toString());
        assertTrue(times.getChildAt(0).isSelected());

        ListView list = activity.findViewById(R.id.trip_activity_list_view);
        assertEquals(5, list.getAdapter().getCount()); // four stops and the closing row
        assertEquals("Fribourg, Gare", stop(list, 0, R.id.stationName));
        // Row 0 is the run's first stop, passed at 10:00, before the stop the trip was opened for.
        assertEquals("10:00", stop(list, 0, R.id.time));
        // Row 1 is the stop the trip was opened for, set in bold.
        TextView boarding = list.getAdapter().getView(1, null, list).findViewById(R.id.stationName);
        assertEquals("Fribourg, Tilleul/Cathédrale", boarding.getText().toString());
        // Masking with BOLD checks only the bold bit, so the test also passes if the style adds
        // italic.
        assertEquals(Typeface.BOLD, boarding.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals("10:13", stop(list, 3, R.id.time));
        assertEquals("Granges-Paccot, Portes-de-Fribourg", ((TextView) activity.findViewById(R.id.direction)).getText().toString());
        ViewGroup messages = activity.findViewById(R.id.trip_activity_message_container);
        assertEquals(1, messages.getChildCount());

        // Tapping the second time loads that run; the list is read again through its adapter,
        // which now holds the new run.
        times.getChildAt(1).performClick();
        settle();
        assertTrue(times.getChildAt(1).isSelected());
        // Every stop is fifteen minutes later than on the first run: 10:00 becomes 10:15, 10:04
        // becomes 10:19 and 10:13 becomes 10:28.
        assertEquals("10:15", stop(list, 0, R.id.time));
        assertEquals("10:19", stop(list, 1, R.id.time));
        assertEquals("10:28", stop(list, 3, R.id.time));
    }

    @Test
    public void closesWithANoteWhenTheCourseHasNoDepartureThere() {
        // Fribourg, Gare ends the course back from Granges-Paccot: nothing leaves there that way.
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, tripFrom("8577737", "1.1")).setup().get();
        settle();

        // The activity finishes itself, shows the no_departures text as a toast and hides its
        // progress bar.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_departures), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.trip_activity_progress_bar).getVisibility());
    }
}
