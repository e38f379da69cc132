package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.widget.RoutingWidget;

/**
 * Jobs 3 and 4 as the start screen joins them: typing in the from and to fields of RoutingWidget
 * lists places, the tapped ones are set, and the search shows the connections.
 * <p>
 * Waits in src/test/pending until MainActivity, FavoritesWidget and RoutingWidgetWithTicketing compile.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingWidgetTest extends TimetableTest {

    private FragmentActivity activity;

    private ListView suggestions() {
        return activity.findViewById(R.id.listView);
    }

    private void typeAndTapFirst(EditText field, String text) {
        field.requestFocus();
        settle();
        field.setText(text);
        settle();
        ListView list = suggestions();
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, 0, 0);
        settle();
    }

    @Test
    public void typedPlacesAreSuggestedChosenAndSearched() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.routing_widget);
        // A user taps the fields: the screen is in touch mode, so a field's lost focus goes nowhere.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        RoutingWidget widget = new RoutingWidget(activity.findViewById(R.id.routing_widget),
                activity.getSupportFragmentManager());
        widget.setShowFavorites(true);
        settle();

        EditText from = activity.findViewById(R.id.eVonText);
        EditText to = activity.findViewById(R.id.eNachText);
        typeAndTapFirst(from, "bern");
        assertEquals("Bern", from.getText().toString());
        assertTrue(to.isFocused());
        typeAndTapFirst(to, "romont");
        assertEquals("Romont FR", to.getText().toString());

        activity.findViewById(R.id.search).performClick();
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(RoutingDetailsFragment.class, shown.getClass());
        assertEquals("S1", ((TextView) ((android.view.ViewGroup) shown.getView().findViewById(R.id.routes)).getChildAt(0))
                .getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.star_button).getVisibility());
    }
}
