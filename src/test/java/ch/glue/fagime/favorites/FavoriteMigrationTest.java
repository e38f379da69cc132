/*
 * Checks two migrations of stored places under Robolectric. First, favorites serialized as a
 * Favorit list under the "favorites" key of MEZI_FAVORITES are handled through
 * FavoriteMigrateDialog: the positive button imports the entries the backend knows and the neutral
 * button deletes them; both remove the key. Second, NodeUpdateTask runs over saved favorites and
 * recent places: saved places get their keys, names, coordinates and vehicle ids rewritten,
 * unknown favorites stay, and unknown recent places are dropped. Results are compared as strings
 * built by describe.
 */
package ch.glue.fagime.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ch.glue.android.mezi.core.model.Favorit;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.task.NodeUpdateTask;
import ch.glue.fagime.timetable.TimetableTest;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.ObjectSerializer;
import ch.glue.fagime.util.RecentQueryLocationHelper;
import ch.glue.fagime.widget.FavoriteMigrateDialog;

/**
 * The former version's favorites imported through FavoriteMigrateDialog
 * (FavoriteMigrateTask), and the place ids of saved favorites and recent places brought up to date
 * from checknodes (NodeUpdateTask).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteMigrationTest extends TimetableTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The format is key, name, " @" when coordinates are set, then the vehicle id for a Station:
     * "8504100 Fribourg/Freiburg @ 4" is a station with coordinates and vehicle id 4.
     */
    private static String describe(QLocation location) {
        String vehicle = location instanceof Station ? " " + ((Station) location).getVehicleId() : "";
        return location.getKey() + " " + location.getName() + (location.getLatLng() != null ? " @" : "") + vehicle;
    }

    private List<String> saved() {
        List<String> favorites = new ArrayList<>();
        for (IFavorite favorite : FavoriteHelper.getAllSavedFavorites(app)) {
            // A Query prints as its origin and destination joined by " > "; any other favorite is
            // cast to QLocation, so another favorite type would throw here.
            favorites.add(favorite instanceof Query
                    ? describe(((Query) favorite).getFrom()) + " > " + describe(((Query) favorite).getTo())
                    : describe((QLocation) favorite));
        }
        return favorites;
    }

    /** The dialog as MainActivity shows it, answered with the given button. */
    private void answerMigrateDialog(int button) {
        // Any FragmentActivity can host the dialog; settle lets the dialog appear before its
        // button is clicked, and the second settle lets the task it starts finish.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new FavoriteMigrateDialog().show(activity.getSupportFragmentManager(), "migrate-dialog");
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void oldFavoritesAreImportedOrDeleted() throws Exception {
        ArrayList<Favorit> old = new ArrayList<>();
        old.add(new Favorit("8504100", "Freiburg"));
        old.add(new Favorit("8500000", "Closed station"));
        SharedPreferences preferences = app.getSharedPreferences("MEZI_FAVORITES", Context.MODE_PRIVATE);
        // The list is stored as serialized text under the key the dialog reads.
        preferences.edit().putString("favorites", ObjectSerializer.serialize(old)).apply();

        answerMigrateDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the station the backend knows is imported, with the backend's name, coordinates and
        // vehicle id.
        assertEquals(List.of("8504100 Fribourg/Freiburg @ 4"), saved());
        // The failed entry is reported by its stored name in a toast, and the key is removed even
        // though one import failed.
        assertEquals("Fehler beim Importieren von: Closed station", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("favorites"));

        // "Delete" drops the old favorites without importing them.
        preferences.edit().putString("favorites", ObjectSerializer.serialize(old)).apply();
        // The current favorites are cleared first, so the empty list below shows that the delete
        // path imports nothing.
        FavoriteHelper.saveFavorites(app, new ArrayList<>());
        answerMigrateDialog(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(preferences.contains("favorites"));
        assertEquals(List.of(), saved());
    }

    /**
     * Sets key and name on any QLocation and returns it typed, so stations and addresses are built
     * in one expression.
     */
    private static <T extends QLocation> T place(T location, String key, String name) {
        location.setKey(key);
        location.setName(name);
        return location;
    }

    @Test
    public void savedPlaceIdsAreUpdatedFromCheckNodes() {
        // Saved with leading zeros: "008504100" is expected back as "8504100" with the backend's
        // name.
        FavoriteHelper.saveFavorite(app, place(new Station(), "008504100", "Freiburg"), -1);
        Query query = new Query();
        query.setFrom(place(new Station(), "008507000", "Bern HB"));
        query.setTo(place(new Address(), "address:1", "Rue de Romont 10"));
        FavoriteHelper.saveFavorite(app, query, -1);
        // A key the backend does not answer for, saved as a favorite and as a recent place to
        // contrast the two outcomes.
        FavoriteHelper.saveFavorite(app, place(new Station(), "8500000", "Closed station"), -1);
        RecentQueryLocationHelper.saveRecentlyUsedQueryLocation(app, place(new Station(), "008504086", "Duedingen"), -1);
        RecentQueryLocationHelper.saveRecentlyUsedQueryLocation(app, place(new Station(), "8500000", "Closed station"), -1);

        new NodeUpdateTask(app).execute();
        // The task runs asynchronously, so settle is needed before reading what it wrote.
        settle();

        // Favorites with news are rewritten in place; one the backend does not know is kept.
        assertEquals(List.of("8504100 Fribourg/Freiburg @ 4",
                "8507000 Bern @ 4 > address:1 Rue de Romont 10, Fribourg @",
                "8500000 Closed station -1"), saved());
        // A recent place the backend does not know is dropped.
        List<String> recent = new ArrayList<>();
        for (QLocation location : RecentQueryLocationHelper.getAllRecentlyUsedQueryLocations(app)) {
            recent.add(describe(location));
        }
        // Only the known recent place remains, updated the same way as the favorites.
        assertEquals(List.of("8504086 Düdingen @ 4"), recent);
    }
}
