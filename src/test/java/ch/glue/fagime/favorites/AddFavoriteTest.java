package ch.glue.fagime.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.favorites.AddFavoriteActivity;
import ch.glue.fagime.activities.favorites.AddQueryFavoriteActivity;
import ch.glue.fagime.activities.favorites.FavoritesActivity;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.timetable.TimetableTest;
import ch.glue.fagime.util.FavoriteHelper;

/**
 * From AddFavoriteActivity, each editor saves a favorite from places searched on the
 * backend stand-in (a connection, a station, an address with a name of its own, the home address)
 * and the closest station is saved at once; an editor without a chosen place saves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFavoriteTest extends TimetableTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String describe(IFavorite favorite) {
        if (favorite instanceof Query) {
            return "Query " + ((Query) favorite).getFrom().getKey() + " > " + ((Query) favorite).getTo().getKey();
        }
        String key = favorite instanceof QLocation ? " " + ((QLocation) favorite).getKey() : "";
        return favorite.getClass().getSimpleName() + key + " " + favorite.getDescription();
    }

    private List<String> saved() {
        List<String> favorites = new ArrayList<>();
        for (IFavorite favorite : FavoriteHelper.getAllSavedFavorites(app)) {
            favorites.add(describe(favorite));
        }
        return favorites;
    }

    /** The editor the menu entry opens, started as the menu starts it. */
    @SuppressWarnings("unchecked")
    private Activity open(AddFavoriteActivity menu, Runnable entry) throws ClassNotFoundException {
        entry.run();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        Class<? extends Activity> editor = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    private void typeAndPickFirst(Activity editor, int field, String text) {
        EditText editText = editor.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
        settle();
        ListView list = editor.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        settle();
    }

    /** Saves; true if the editor went back to the favorites list. */
    private boolean save(Activity editor) {
        editor.findViewById(R.id.add_favorite).performClick();
        settle();
        Intent next = shadowOf(editor).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(FavoritesActivity.class.getName());
    }

    @Test
    public void eachEditorSavesItsFavorite() throws Exception {
        AddFavoriteActivity menu = Robolectric.buildActivity(AddFavoriteActivity.class).setup().get();

        Activity query = open(menu, () -> menu.onAddQueryFavorite(null));
        typeAndPickFirst(query, R.id.eFromText, "Bern");
        query.findViewById(R.id.eNachText).requestFocus();
        // Only the start chosen: nothing is saved.
        assertEquals(false, save(query));
        typeAndPickFirst(query, R.id.eNachText, "Romont");
        assertEquals(true, save(query));

        Activity station = open(menu, () -> menu.onAddStationFavorite(null));
        // No station chosen: nothing is saved.
        assertEquals(false, save(station));
        typeAndPickFirst(station, R.id.eNachText, "Dudingen");
        assertEquals(true, save(station));

        Activity place = open(menu, () -> menu.onAddGeoPointFavorite(null));
        typeAndPickFirst(place, R.id.eNachText, "romont 10");
        ((EditText) place.findViewById(R.id.place_name)).setText("Office");
        assertEquals(true, save(place));

        Activity home = open(menu, () -> menu.onAddTakeMeHomeFavorite(null));
        typeAndPickFirst(home, R.id.eNachText, "Bahnhofplatz");
        assertEquals(true, save(home));

        // The closest station is saved at once, and offered only while it is not saved.
        View closest = menu.findViewById(R.id.addClosestStationFavoriteLayout);
        closest.performClick();
        assertEquals(View.GONE, closest.getVisibility());
        AddFavoriteActivity again = Robolectric.buildActivity(AddFavoriteActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.addClosestStationFavoriteLayout).getVisibility());
        assertNull(shadowOf(again).getNextStartedActivity());

        assertEquals(List.of("Query 8507000 > 8504014",
                "Station 8504086 Düdingen",
                "Address address:1 Office",
                "HomeAddress address:2 Bahnhofplatz 1, Bern",
                "ClosestStation "), saved());
    }

    /** A saved connection edited to have no destination is not saved, and the favorite stays as it was. */
    @Test
    public void anEditedConnectionWithoutDestinationKeepsTheFavorite() {
        Query connection = new Query();
        connection.setFrom(FavoritesActivityTest.station("8507000", "Bern", 46.94898, 7.43903));
        connection.setTo(FavoritesActivityTest.station("8504100", "Fribourg/Freiburg", 46.80320, 7.15100));
        FavoriteHelper.saveFavorite(app, connection, -1);
        // As the favorites list opens the editor of a connection.
        Intent edit = new Intent(app, AddQueryFavoriteActivity.class).putExtra("query", (Serializable) connection);
        Activity editor = Robolectric.buildActivity(AddQueryFavoriteActivity.class, edit).setup().get();

        EditText to = editor.findViewById(R.id.eNachText);
        to.requestFocus();
        to.setText("");
        settle();
        assertEquals(false, save(editor));
        assertEquals(List.of("Query 8507000 > 8504100"), saved());
    }
}
