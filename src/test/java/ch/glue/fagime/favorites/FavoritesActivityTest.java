/*
 * Drives the favorites editor end to end under Robolectric. Three favorites are saved through
 * FavoriteHelper, and MainActivity is started with the inherited startApp. The intent its manage
 * button starts for a result is used to build FavoritesActivity. After each drag, remove, undo and
 * timeout, the rows the list shows are compared with the order FavoriteHelper stored, so the
 * adapter and storage are checked to agree. At the end the activity's result code goes back to
 * MainActivity, and the START tab's fragments are read to see the new order.
 */
package ch.glue.fagime.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.favorites.AddFavoriteActivity;
import ch.glue.fagime.activities.favorites.FavoritesActivity;
import ch.glue.fagime.dslv.DragSortListView;
import ch.glue.fagime.fragment.DepartureFragment;
import ch.glue.fagime.fragment.NearestStationFragment;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.timetable.TimetableTest;
import ch.glue.fagime.util.FavoriteHelper;

/**
 * From the START tab's edit button: the saved favorites listed in FavoritesActivity; one moved
 * by drag, one removed, put back with undo, and removed for good once the undo is gone; its add
 * button opens the editors; back on the START tab, the favorites in their new order.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest extends TimetableTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a Station with only its id, name and position set, which is all the saves below give
     * FavoriteHelper; it is package-private and static.
     */
    static Station station(String hid, String name, double latitude, double longitude) {
        Station station = new Station();
        station.setHid(hid);
        station.setName(name);
        station.setLatLng(new LatLng(latitude, longitude));
        return station;
    }

    /**
     * Reads names from storage in stored order; getName needs the context, so a ClosestStation
     * resolves to its display name, "Closest station" here.
     */
    private List<String> saved() {
        List<String> names = new ArrayList<>();
        for (IFavorite favorite : FavoriteHelper.getAllSavedFavorites(app)) {
            names.add(favorite.getName(app).toString());
        }
        return names;
    }

    /**
     * Reads names as the list would show them, without layout. Each row is built from the adapter
     * behind the DragSortListView (getInputAdapter), and its R.id.name text is read.
     */
    private static List<String> listed(DragSortListView list) {
        ListAdapter adapter = list.getInputAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row, so no recycled view
            // carries an earlier row's text.
            View row = adapter.getView(i, null, new FrameLayout(list.getContext()));
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsMovesAndRemovesWithUndo() {
        // Each save passes -1 as the position; the first assertion below shows the three in save
        // order.
        FavoriteHelper.saveFavorite(app, station("8507000", "Bern", 46.94898, 7.43903), -1);
        FavoriteHelper.saveFavorite(app, station("8504100", "Fribourg/Freiburg", 46.80320, 7.15100), -1);
        FavoriteHelper.saveFavorite(app, new ClosestStation(), -1);

        MainActivity main = startApp().get();
        main.findViewById(R.id.manage_favorites_button).performClick();
        // Robolectric records the started activity instead of launching it. The recorded intent
        // builds FavoritesActivity with the same extras, and is used again at the end to route the
        // result back.
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class, edit.intent).setup().get();
        DragSortListView list = activity.findViewById(R.id.dslv);
        assertEquals(List.of("Bern", "Fribourg/Freiburg", "Closest station"), listed(list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite_instructions_rearrange).getVisibility());

        // A drag of the first row that ends on the last one.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        drop.drop(0, 2);
        assertEquals(List.of("Fribourg/Freiburg", "Closest station", "Bern"), listed(list));
        // The new order is persisted at once, not only held in the adapter.
        assertEquals(List.of("Fribourg/Freiburg", "Closest station", "Bern"), saved());

        // The middle row's remove button, then undo: back in its place.
        View undo = activity.findViewById(R.id.favorite_undo_button);
        // A freshly built row at position 1 is the Closest station, so its remove button must act
        // on that entry.
        list.getInputAdapter().getView(1, null, list).findViewById(R.id.remove_favorite_button).performClick();
        // Removal reaches storage immediately, before the undo window ends; undo has to write the
        // entry back at index 1.
        assertEquals(List.of("Fribourg/Freiburg", "Bern"), saved());
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        assertEquals(List.of("Fribourg/Freiburg", "Closest station", "Bern"), saved());
        assertEquals(View.GONE, undo.getVisibility());

        // Removed again, and the undo is gone after 5 seconds: removed for good.
        list.getInputAdapter().getView(0, null, list).findViewById(R.id.remove_favorite_button).performClick();
        // Advances the paused main looper by 6 s, past the 5 s undo window, so the delayed hide
        // and final removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(List.of("Closest station", "Bern"), saved());
        assertEquals(List.of("Closest station", "Bern"), listed(list));

        // Its add button opens the editors' menu.
        ArrayList<View> add = new ArrayList<>();
        // The add button is found by its visible text across the whole window, and the first match
        // is clicked.
        activity.getWindow().getDecorView().findViewsWithText(add, activity.getString(R.string.fav_add), View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        // getNextStartedActivity pops the recorded intent, so it returns the intent the add button
        // just started.
        assertEquals(AddFavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The back press sets a result code, but Robolectric does not deliver it, so receiveResult
        // hands it to MainActivity by hand.
        activity.onBackPressed();
        shadowOf(main).receiveResult(edit.intent, shadowOf(activity).getResultCode(), null);
        // settleFor, from TimetableTest, lets the START tab rebuild its fragments before they are
        // read.
        settleFor(Duration.ofSeconds(1));
        List<String> shown = new ArrayList<>();
        // Fragments are read in manager order. The closest-station entry is a
        // NearestStationFragment labelled in subtext, and a station is a DepartureFragment
        // labelled in departure_name. The expected pair shows the drag and the removals kept their
        // order.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NearestStationFragment) {
                shown.add(((TextView) fragment.getView().findViewById(R.id.subtext)).getText().toString());
            } else if (fragment instanceof DepartureFragment) {
                shown.add(((TextView) fragment.getView().findViewById(R.id.departure_name)).getText().toString());
            }
        }
        assertEquals(List.of(main.getString(R.string.favorite_add_closest_station), "Bern"), shown);
    }
}
