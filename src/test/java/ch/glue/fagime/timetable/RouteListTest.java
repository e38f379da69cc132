package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.adapter.CourseAdapter;
import ch.glue.fagime.adapter.RouteListAdapter;
import ch.glue.fagime.model.Course;
import ch.glue.fagime.model.RouteCourse;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;

/**
 * Job 9: the lines of the network (as RouteListFragment loads and lists them) and the course of one
 * direction with its stations (as CourseFragment lists them).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest extends TimetableTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLinesAndTheStationsOfAChosenCourse() {
        Application app = RuntimeEnvironment.getApplication();
        List<RouteCourse> lines = JsonHelper.readRouteCourses(new HttpHelper(
                "https://webplattform-prod.transit.example/webplattform/mobile/geo/routes?agency=000827").doGet(null));
        assertEquals(2, lines.size());

        RouteListAdapter adapter = new RouteListAdapter(app, R.layout.routes_list, lines);
        List<Course> chosen = new ArrayList<>();
        adapter.setOnDirectionClickListener((route, course) -> chosen.add(course));
        View s1 = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("S1", text(s1, R.id.route));
        assertEquals("Bern", text(s1, R.id.pa));
        assertEquals("Romont FR", text(s1, R.id.pb));
        assertEquals("Romont FR", text(s1, R.id.direction_right));
        assertEquals("Bern", text(s1, R.id.direction_left));

        s1.findViewById(R.id.dl_container).performClick();
        assertEquals(1, chosen.size());
        assertEquals("Romont FR", chosen.get(0).getOrigin());

        CourseAdapter stations = new CourseAdapter(app, R.layout.course_list, chosen.get(0).getStations());
        assertEquals(5, stations.getCount());
        View first = stations.getView(0, null, new FrameLayout(app));
        assertEquals("Romont FR", text(first, R.id.stationName));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.sLine).getVisibility());
        View last = stations.getView(4, null, new FrameLayout(app));
        assertEquals("Bern", text(last, R.id.stationName));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.eLine).getVisibility());
        assertEquals("8507000", chosen.get(0).getStations().get(4).getHid());
    }
}
