/*
 * Looks up station suggestions for a typed search text on a worker thread and hands the parsed
 * list to a listener on the UI thread. The constructor fixes the product, the search text and an
 * optional position. doInBackground turns these into a query map, sends one GET through HttpHelper
 * and parses the reply with JsonHelper. onPostExecute then passes the list, or null when no
 * response came back, to the callback.
 */
package ch.glue.fagime.task.mfk;

import android.os.AsyncTask;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MfkAutoCompleteTask extends AsyncTask<LatLng, Void, List<QLocation>> {
    private static final String TAG = MfkAutoCompleteTask.class.getSimpleName();
    private final MfkAutoCompleteCallback callback;
    private final String productId;
    private final String query;
    private final LatLng latLng;
    /**
     * Each task instance owns its own HttpHelper bound to the station search endpoint, and the
     * per-request values travel only in the query map.
     */
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/searchTVStation");

    @Override
    protected void onPreExecute() {
    }

    public MfkAutoCompleteTask(MfkAutoCompleteCallback callback, String productId, String query, LatLng latLng) {
        this.callback = callback;
        this.productId = productId;
        this.query = query;
        this.latLng = latLng;
    }

    /**
     * Any arguments given to execute are ignored, because the position comes from the constructor
     * field. Latitude and longitude are sent only when that position is non-null, so a search
     * without a location carries just productId and needle.
     */
    @Override
    protected List<QLocation> doInBackground(LatLng... params) {
        Logger.d(TAG, "Executing task in background");
        final Map<String, String> params2 = new HashMap<>();
        if (this.latLng != null) {
            params2.put("latitude", "" + this.latLng.getLatitude());
            params2.put("longitude", "" + this.latLng.getLongitude());
        }
        params2.put("productId", productId);
        params2.put("needle", query);

        final String response = httpHelper.doGet(params2);
        Logger.d(TAG, "response = " + (response != null ? response : "<null>"));
        // A missing response gives null rather than an empty list, so listeners must treat null as
        // a failed lookup.
        return response != null ? JsonHelper.readLocations(response) : null;
    }

    /**
     * Runs on the UI thread after doInBackground finishes. With a null callback the result is
     * dropped.
     */
    @Override
    protected void onPostExecute(List<QLocation> result) {
        if (callback != null) {
            callback.onAutoCompleteResultReceived(result);
        }
    }

    public interface MfkAutoCompleteCallback {
        void onAutoCompleteResultReceived(List<QLocation> locations);
    }
}
