/*
 * Drives MainActivity's routing form like a user: each test starts the app on the start tab and
 * forces touch mode. It then types into the from or to field and taps the first suggestion through
 * typeAndTapFirst. The first and third tests search from Bern to Romont and check the connections
 * fragment: the first opens a connection and the third searches again. The second test opens a
 * station's departures on the map tab. Every action is followed by settle or settleFor from
 * TimetableTest, because the app's background tasks and posted work run only when those are
 * called.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ConnectionActivity;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.model.RoutingResult;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.widget.RoutingWidget;

import java.time.Duration;

/**
 * From the start screen: typing in the from and to fields of MainActivity's
 * RoutingWidget lists places, the tapped ones are set, the search shows the connections and a
 * connection opens ConnectionActivity; from there: a place's Departures button shows the
 * station's departures on the map tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingWidgetTest extends TimetableTest {

    /**
     * Set by each test from startApp; typeAndTapFirst reads its views through it.
     */
    private MainActivity activity;

    /**
     * Focuses the field, types the text, then picks the first row of the suggestion list, and
     * fails the test if no suggestion list is visible after typing. Each step is followed by
     * settle, so the focus change, the place query's task and its result in the list have all run
     * before the next step.
     */
    private void typeAndTapFirst(EditText field, String text) {
        field.requestFocus();
        settle();
        field.setText(text);
        settle();
        // Searching only under the container keeps the lookup to the suggestion list, as the map
        // panel's departures list carries the same id.
        ListView list = activity.findViewById(R.id.container).findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Position 0 is the first suggestion; no row view is passed and the id is 0, so the list's
        // item click listener gets null and 0 for them.
        list.performItemClick(null, 0, 0);
        settle();
    }

    /**
     * Walks the whole route flow: "bern" must give Bern and "romont" must give Romont FR, and the
     * search must show the connections with S1 as the first route and the star button. Tapping the
     * main connection must then start ConnectionActivity with that result.
     */
    @Test
    public void typedPlacesAreSuggestedChosenSearchedAndAConnectionOpened() {
        activity = startApp().get();
        // A user taps the fields: the screen is in touch mode, so a field's lost focus goes nowhere.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));

        EditText from = activity.findViewById(R.id.eVonText);
        EditText to = activity.findViewById(R.id.eNachText);
        typeAndTapFirst(from, "bern");
        assertEquals("Bern", from.getText().toString());
        // Picking the from place moves the focus on to the to field.
        assertTrue(to.isFocused());
        typeAndTapFirst(to, "romont");
        assertEquals("Romont FR", to.getText().toString());

        // The search's answer arrives through a background task, so settle runs it before the
        // container is checked.
        activity.findViewById(R.id.search).performClick();
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(RoutingDetailsFragment.class, shown.getClass());
        // The first child of the routes view is expected to be a TextView naming the first line.
        assertEquals("S1", ((TextView) ((ViewGroup) shown.getView().findViewById(R.id.routes)).getChildAt(0))
                .getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.star_button).getVisibility());

        shown.getView().findViewById(R.id.main_connection).performClick();
        // Robolectric records started activities instead of launching them; the next one recorded
        // is the connection's intent.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), details.getComponent().getClassName());
        // The result travels as a serializable extra named "rr", and its destination must be the
        // chosen place.
        assertEquals("Romont FR", ((RoutingResult) details.getSerializableExtra("rr")).getTo().getName());
    }

    /**
     * Takes the first suggestion for "freiburg" as the from place and presses the departures
     * button; the app must switch to the map tab and show that station's panel with its
     * departures.
     */
    @Test
    public void aTypedStationsDeparturesButtonOpensItsDeparturesOnTheMap() {
        activity = startApp().get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));

        typeAndTapFirst(activity.findViewById(R.id.eVonText), "freiburg");
        activity.findViewById(R.id.depsearch).performClick();
        // The switch to the map and the panel's loading include delayed posted work, so the looper
        // is advanced two seconds in 100 ms steps, with the tasks run between the steps.
        settleFor(Duration.ofSeconds(2));
        assertEquals(TabId.MAP, activity.getSelectedTab());
        View panel = activity.findViewById(R.id.sliding_layout);
        assertEquals("Fribourg/Freiburg", ((TextView) panel.findViewById(R.id.panel_title)).getText().toString());
        ListView departures = panel.findViewById(R.id.listView);
        // Eight departure rows are expected for this station at the fixed test time.
        assertEquals(8, departures.getAdapter().getCount());
    }

    /** Searching again while the connections are shown keeps them shown, with the new search's answer. */
    @Test
    public void aSecondSearchKeepsTheConnectionsShown() {
        activity = startApp().get();
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        typeAndTapFirst(activity.findViewById(R.id.eVonText), "bern");
        typeAndTapFirst(activity.findViewById(R.id.eNachText), "romont");
        activity.findViewById(R.id.search).performClick();
        settle();
        assertEquals(RoutingDetailsFragment.class,
                activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

        // Read by field name through reflection, so renaming routingWidget in MainActivity breaks
        // this test at run time, not at compile time.
        RoutingWidget widget = ReflectionHelpers.getField(activity, "routingWidget");
        // Searches again while RoutingDetailsFragment is already in the container.
        widget.onSearch();
        settle();
        ViewGroup routes = activity.findViewById(R.id.container).findViewById(R.id.routes);
        // A null here means the search replaced or removed the fragment instead of refreshing it.
        assertNotNull("the connections are no longer shown", routes);
        assertEquals("S1", ((TextView) routes.getChildAt(0)).getText().toString());
    }
}
