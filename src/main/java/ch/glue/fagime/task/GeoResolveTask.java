/*
 * Resolves a map coordinate to a QLocation with a GET request carrying latitude and longitude. The
 * result is null when the coordinate is null or there is no response. The callback receives the
 * result, possibly null, on the main thread.
 */
package ch.glue.fagime.task;

import android.os.AsyncTask;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.Map;

public class GeoResolveTask extends AsyncTask<LatLng, Void, QLocation> {

	private static final String TAG = GeoResolveTask.class.getSimpleName();

	private final HttpHelper httpHelper;
	private Callbacks callbacks;

	public interface Callbacks {
		void onResolve(final QLocation qLocation);
	}

	public GeoResolveTask(Callbacks callbacks) {
		this.callbacks = callbacks;
		httpHelper = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/node");
	}

	@Override
	protected QLocation doInBackground(LatLng... geoLocations) {
		// Only the first coordinate passed to execute is used.
		LatLng latLng = geoLocations[0];
		if (latLng == null) {
			Logger.w(TAG, "latLng == null");
			return null;
		}
				
		Map<String, String> map = new HashMap<>();
		// The coordinates are sent as Java's decimal text for a double, so 47.05 becomes "47.05".
		map.put("latitude", latLng.getLatitude()+"");
		map.put("longitude", latLng.getLongitude()+"");
		
		String result = httpHelper.doGet(map);
		if (result != null) {
			return JsonHelper.readLocation(result);
		}	
		return null;
	}
	
	@Override
	protected void onPostExecute(QLocation qLocation) {
		// With no callbacks set, the result is simply dropped.
		if (callbacks != null) {
			callbacks.onResolve(qLocation);
		}
	}
}
