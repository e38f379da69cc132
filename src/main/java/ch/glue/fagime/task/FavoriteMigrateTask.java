/*
 * Moves favorites from an older preferences file into the current favorite storage. It reads the
 * serialized Favorit list and looks up each station by its hid over the network. Each station
 * found is saved through FavoriteHelper, and each one that cannot be resolved gets its own toast
 * through publishProgress. A progress dialog covers the whole run from onPreExecute to
 * onPostExecute. The old key is removed once at least one station has moved or the list is empty.
 */
package ch.glue.fagime.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import ch.glue.android.mezi.core.model.Favorit;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteMigrateTask extends AsyncTask<Void, String, Void> {

	private static final String TAG = FavoriteMigrateTask.class.getSimpleName();

    /**
     * Must be a context that can show a dialog and a toast, since both are built from it.
     */
    private Context context;
    private ProgressDialog progressDialog;

    public FavoriteMigrateTask(final Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... no) {
        this.migrateFavorites();
        return null;
    }

    @Override
    protected void onPreExecute() {
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // waits until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(context,
                "Favoriten",
                "Importiere Favoriten. Bitte warten...",
                true, false);
    }

    @Override
    protected void onProgressUpdate (String... badStationName) {
        // Only the first published value is used, which is the title of the favorite that failed.
        Toast.makeText(context, "Fehler beim Importieren von: " + badStationName[0], Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(Void v) {
        progressDialog.dismiss();
    }

    private void migrateFavorites() {

        SharedPreferences favoriteSharedPreferences =
                context.getSharedPreferences("MEZI_FAVORITES", Context.MODE_PRIVATE);

        // The string "null" is the default that means nothing is stored. A stored value that is
        // literally "null" is treated the same way.
        String favoritesPrefString = favoriteSharedPreferences.getString("favorites","null");

        List<Favorit> favoritenListe;

        if(favoritesPrefString.equals("null")){
            favoritenListe = new ArrayList<>();
        }else {
            try {
                // A deserialization failure gives an empty list, which in turn makes the final
                // check remove the unreadable key.
                favoritenListe = (ArrayList<Favorit>) ObjectSerializer.deserialize(favoritesPrefString);
            } catch (Exception e) {
                Logger.e(TAG, "Couldn't deserialize existing favorites", e);
                favoritenListe = new ArrayList<>();
            }
        }

        Logger.i(TAG, favoritenListe.toString());

		HttpHelper httpHelper = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/station");

		HashMap<String, String> paramMap;

		boolean deleteKey = false;
		for (Favorit favorit : favoritenListe) {

            String hid = favorit.getHid();

            paramMap = new HashMap<>();
            paramMap.put("hid", hid);

            // One blocking GET per favorite, run one after another on the background thread.
            String response = httpHelper.doGet(paramMap);

            StationExtra stationExtra = JsonHelper.readStationExtra(response);
            if (stationExtra == null) {
                publishProgress(favorit.getTitle());
            } else {
                Logger.i(TAG, stationExtra.getName());
                FavoriteHelper.saveFavorite(context,stationExtra.getStation(),-1);
                deleteKey = true;
            }
        }

        // With three favorites where one resolves, the key is removed and the two unresolved
        // entries are dropped from the old storage. If none resolve, the key stays so a later run
        // can try again.
        if((deleteKey) || (favoritenListe.isEmpty())) {
            favoriteSharedPreferences.edit().remove("favorites").apply();
        }
    }
}
