/*
 * Finds the station nearest to a position for one product on a worker thread and reports it to a
 * listener on the UI thread. The position must be passed as the first argument to execute.
 * doInBackground reads it, sends it with the product id through HttpHelper and parses a single
 * location with JsonHelper.
 */
package ch.glue.fagime.task.mfk;

import android.os.AsyncTask;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.Map;

public class MfkNearestStationTask extends AsyncTask<LatLng, Void, QLocation> {
    private static final String TAG = MfkNearestStationTask.class.getSimpleName();
    private final MfkNearestStationCallback callback;
    private final String productId;
    private final HttpHelper httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/nearestTVStation");

    @Override
    protected void onPreExecute() {
    }

    public MfkNearestStationTask(MfkNearestStationCallback callback, String productId) {
        this.callback = callback;
        this.productId = productId;
    }

    @Override
    protected QLocation doInBackground(LatLng... params) {
        // Calling execute with no arguments makes params[0] throw ArrayIndexOutOfBoundsException.
        // A null first argument instead logs a warning and ends with a null result, with no
        // request sent.
        final LatLng latLng = params[0];
        Logger.d(TAG, "Executing task in background");
        if (latLng == null) {
            Logger.w(TAG, "latLng == null");
            return null;
        }
        Map<String, String> params2 = new HashMap<>();
        params2.put("latitude", "" + latLng.getLatitude());
        params2.put("longitude", "" + latLng.getLongitude());
        params2.put("productId", productId);

        final String response = httpHelper.doGet(params2);
        // No response gives null, which is the same value the listener receives for a null
        // position.
        return response != null ? JsonHelper.readLocation(response) : null;
    }

    /**
     * Runs on the UI thread, and a null callback silently drops the station.
     */
    @Override
    protected void onPostExecute(QLocation result) {
        if (callback != null) {
            callback.onUpdateNearestStation(result);
        }
    }

    public interface MfkNearestStationCallback {
        void onUpdateNearestStation(QLocation station);
    }
}
