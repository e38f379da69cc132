package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.MenuActivity;
import ch.glue.fagime.activities.TripActivity;
import ch.glue.fagime.fragment.CourseFragment;

/**
 * From the start screen's MORE tab: the menu's lines entry opens the lines of the network
 * (RouteListFragment), a line's direction its course (CourseFragment) and a station of it the runs
 * from there.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListFragmentTest extends TimetableTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLinesAndOpensTheCourseOfADirection() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.tab_more).performClick();
        // Robolectric does not start the next activity on its own, so the recorded intent is used
        // to build MenuActivity explicitly.
        Intent more = shadowOf(main).getNextStartedActivity();
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, more).setup().get();
        settle();
        ListView menu = activity.findViewById(R.id.listView);
        // Position 3 is the lines entry; the same listView id is looked up below and must then
        // give the list of lines, not the menu.
        menu.performItemClick(null, 3, 3); // "Linien"
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();

        ListView lines = activity.findViewById(R.id.listView);
        assertEquals(2, lines.getAdapter().getCount());
        View bus = lines.getAdapter().getView(1, null, lines);
        assertEquals("1", text(bus, R.id.route));
        assertEquals("Fribourg, Gare", text(bus, R.id.pa));
        // Clicking the line expands its row and makes extend visible; dr_container then opens the
        // course toward Granges-Paccot.
        lines.performItemClick(bus, 1, 1);
        assertEquals(View.VISIBLE, bus.findViewById(R.id.extend).getVisibility());
        bus.findViewById(R.id.dr_container).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The course is now the fragment in menu_container, where the menu screen shows its
        // fragments.
        Fragment course = activity.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        assertEquals(CourseFragment.class, course.getClass());
        View view = course.getView();
        assertEquals("Fribourg, Gare", text(view, R.id.origin));
        // The direction label is course_nach, a space and the terminus name.
        assertEquals(activity.getString(R.string.course_nach) + " Granges-Paccot, Portes-de-Fribourg", text(view, R.id.direction));
        ListView stations = view.findViewById(R.id.listView);
        assertEquals(4, stations.getAdapter().getCount());
        assertEquals("Fribourg, St-Léonard", text(stations.getAdapter().getView(2, null, stations), R.id.stationName));

        // Position 2 is Fribourg, St-Léonard; its hid and the course key "1.0" go to TripActivity
        // as string extras.
        stations.performItemClick(null, 2, 2);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals("8577740", trip.getStringExtra("hid"));
        assertEquals("1.0", trip.getStringExtra("courseKey"));
    }
}
