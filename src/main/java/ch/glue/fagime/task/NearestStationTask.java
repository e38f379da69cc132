/*
 * Looks up the station nearest to a coordinate on a background thread and hands the parsed result
 * to a callback on the main thread. doInBackground builds query parameters from the first LatLng,
 * sends a GET through the HttpHelper made in the constructor and parses the reply. onPostExecute
 * forwards that result, which is null when the coordinate is missing or no reply body arrives.
 */
package ch.glue.fagime.task;

import android.os.AsyncTask;

import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.Map;

public class NearestStationTask extends AsyncTask<LatLng, Void, StationExtra> {
    private static final String TAG = NearestStationTask.class.getSimpleName();
    private NearestStationCallback callback;
    final HttpHelper httpHelper;

    public interface NearestStationCallback {
        void updateNearestStation(StationExtra station);
    }

    public NearestStationTask(NearestStationCallback callback) {
        super();
        this.httpHelper = new HttpHelper("https://backend.transit.example/webplattform/mobile/geo/nearestStation");
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected StationExtra doInBackground(LatLng... params) {
        // Only the first coordinate is used; any further arguments are ignored.
        LatLng latLng = params[0];
        Logger.d(TAG, "is executing nearest Station");
        Map<String, String> formParams = new HashMap<>();
        if (latLng == null) {
            Logger.w(TAG, "latLng == null");
            return null;
        }
        // String concatenation writes each double in Java's default decimal form, for example
        // 47.05 and 8.3.
        formParams.put("latitude", "" + latLng.getLatitude());
        formParams.put("longitude", "" + latLng.getLongitude());
        formParams.put("tickets", "true");
        formParams.put("mfk", "true");
        String result = httpHelper.doGet(formParams);
        if (result != null) {
            return JsonHelper.readStationExtra(result);
        }
        return null;
    }

    @Override
    protected void onPostExecute(StationExtra stationExtra) {
        // With a null callback the task still runs the request but delivers the result nowhere.
        if (callback != null) {
            callback.updateNearestStation(stationExtra);
        }
    }
}
