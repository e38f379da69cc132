/*
 * Hosts RoutingSettingsFragment on a bare FragmentActivity and feeds it text through
 * afterTextChanged, the way a field would. It reads the suggestion list once settle() has run and
 * the progress bar is gone. Taps reach the test through onSuggestionClick, which appends to
 * chosen; the other callbacks do nothing. The tests cover no matches, stations listed before
 * addresses, saved favorites under their own heading after the matches (kept when nothing matches
 * or the request fails), and the time picker writing its time into the Query the fragment was
 * created with.
 */
package ch.glue.fagime.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.RoutingSettingsFragment;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.HttpHelper;

/**
 * Typing in a from/to field lists the matching places (RoutingSettingsFragment, as
 * RoutingWidget feeds it the field's text), and a tapped place is handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingSettingsFragmentTest extends TimetableTest {

    /**
     * Places handed on by a tap, in the order tapped.
     */
    private final List<QLocation> chosen = new ArrayList<>();
    private FragmentActivity activity;

    /**
     * Each call builds a new activity and fragment over an empty Query and keeps the activity for
     * string lookups.
     */
    private RoutingSettingsFragment show() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RoutingSettingsFragment fragment = RoutingSettingsFragment.newInstance(new Query());
        fragment.setCallbacks(new RoutingSettingsFragment.Callbacks() {
            public void onSearch() {
            }

            public void onSuggestionListUpdated() {
            }

            public void onSuggestion(QLocation suggestion) {
            }

            public void onSuggestionClick(QLocation suggestion) {
                chosen.add(suggestion);
            }

            public void onTouchSuggestionList() {
            }

            public void onRoutingSettingsFragmentResume() {
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private ListView type(RoutingSettingsFragment fragment, String text) {
        // The list is read after settle(); the progress bar must be GONE by then, otherwise the
        // search still shows as running and the test fails.
        fragment.afterTextChanged(new SpannableStringBuilder(text), false);
        settle();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
        return fragment.getView().findViewById(R.id.listView);
    }

    /**
     * Suggestion rows have a name TextView; a row without one, such as the favorites heading, is
     * itself the TextView, and either way its text is returned.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView name = row.findViewById(R.id.name);
        return name != null ? name.getText().toString() : ((TextView) row).getText().toString();
    }

    @Test
    public void typingListsTheMatchingPlacesAndATapChoosesOne() {
        RoutingSettingsFragment fragment = show();

        ListView list = type(fragment, "zzzz");
        // With nothing matching and no favorite saved, the list is empty and getFirstSuggestion()
        // gives null.
        assertEquals(0, list.getAdapter().getCount());
        assertNull(fragment.getFirstSuggestion());

        list = type(fragment, "bern");
        // The Bern station comes before the Bahnhofplatz address, so the first suggestion is the
        // station, keyed by its hid.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bern", row(list, 0));
        assertEquals("Bahnhofplatz 1, Bern", row(list, 1));
        assertTrue(list.getAdapter().getItem(0) instanceof Station);
        assertEquals("8507000", fragment.getFirstSuggestion().getKey());

        // Tapping row 1 hands on the Address, keyed "address:2", through onSuggestionClick exactly
        // once.
        list.performItemClick(null, 1, 1);
        assertEquals(1, chosen.size());
        assertTrue(chosen.get(0) instanceof Address);
        assertEquals("address:2", chosen.get(0).getKey());
    }

    @Test
    public void favoritesFollowTheMatchesUnderTheirHeadingAndStayWhenNothingMatchesOrTheRequestFails() {
        Station bern = new Station();
        bern.setHid("8507000");
        bern.setName("Bern");
        // The Bern favorite is saved before the fragment exists and appears in every list below,
        // even when the search fails.
        FavoriteHelper.saveFavorite(RuntimeEnvironment.getApplication(), bern, -1);
        RoutingSettingsFragment fragment = show();

        ListView list = type(fragment, "fribourg, gare");
        ListAdapter adapter = list.getAdapter();
        // Three rows: the one match, a heading whose item is null and whose text is tt_favorites,
        // then the favorite.
        assertEquals(3, adapter.getCount());
        assertEquals("Fribourg, Gare", row(list, 0));
        assertNull(adapter.getItem(1));
        assertEquals(activity.getString(R.string.tt_favorites), row(list, 1));
        assertEquals("Bern", row(list, 2));

        list = type(fragment, "zzzz");
        // With no match only the heading and the favorite remain, so there are two rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bern", row(list, 1));

        // With the backend pointed at the refusing port the list looks as it does with no match,
        // and the favorite becomes the first suggestion because no match comes before it.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:1");
        list = type(fragment, "düdingen");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bern", fragment.getFirstSuggestion().getName());
    }

    @Test
    public void theTimeChosenInThePickerBecomesTheQuerysTime() {
        // The query is kept so that what the picker writes into it can be read back; no callbacks
        // are set in this test.
        Query query = new Query();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RoutingSettingsFragment fragment = RoutingSettingsFragment.newInstance(query);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();

        // The dt_picker button opens a DialogFragment under the tag "dt_picker", which is looked
        // up after settle().
        view.findViewById(R.id.dt_picker).performClick();
        settle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dt_picker")).getDialog();
        TimePicker time = dialog.findViewById(R.id.TimePicker);
        // The picker is set to 8:15; set_date_time then writes that time into the query and the
        // time label.
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        dialog.findViewById(R.id.set_date_time).performClick();

        assertEquals("08:15", ((TextView) view.findViewById(R.id.time)).getText().toString());
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(query.getDateTime());
        assertEquals(8, chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, chosen.get(Calendar.MINUTE));
        // The query's date string ends in the time as four digits, 0815.
        assertTrue(query.getDate().endsWith("0815"));
    }
}
