/*
 * Refreshes the locally cached POI icons from the backend. doInBackground reads the time of the
 * last cache update, sends it as lastIconsUpdate, parses the icon list from the reply and hands it
 * to the PoiIconCache singleton. It returns true only when a list was parsed and passed on; every
 * earlier exit returns false and leaves the cache as it was. onPreExecute and onPostExecute only
 * log.
 */
package ch.glue.fagime.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.model.PoiIcon;
import ch.glue.fagime.model.PoiIconCache;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiIconsCacheUpdateTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = PoiIconsCacheUpdateTask.class.getSimpleName();
    private final HttpHelper httpHelper;
    /**
     * Held weakly so a long request does not keep a finished context alive; it is checked both
     * before and after the network call.
     */
    private WeakReference<Context> contextRef;

    public PoiIconsCacheUpdateTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        httpHelper = new HttpHelper("https://backend.transit.example/webplattform/mobile/geo/icons");
    }

    @Override
    protected void onPreExecute() {
        Logger.d(TAG, "Updating POI icon cache...");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean cacheUpdated = false;
        Context context = contextRef.get();
        if (context == null) {
            Logger.e(TAG, "Context invalid, cannot update POI icon cache");
            return false;
        }

        Map<String, String> formParams = new HashMap<>();
        long lastIconsUpdate = PoiIconCache.instance().getCacheUpdateTimestamp(context);
        // The long timestamp is sent as its decimal string.
        formParams.put("lastIconsUpdate", String.valueOf(lastIconsUpdate));
        String result = httpHelper.doGet(formParams);
        if (result == null) {
            Logger.e(TAG, "Error retrieving POI icons (null response)");
            return false;
        }

        // There may have been time passed while waiting for the backend response, so get
        // context again, just to be sure:
        context = contextRef.get();
        if (context == null) {
            Logger.e(TAG, "Context no longer valid, cannot update POI icon cache");
            return false;
        }

        // Process backend response, update the POI icon cache:
        List<PoiIcon> poiIcons = JsonHelper.readPoiIcons(result);
        Logger.d(TAG, "Number of POI icons received: " + (poiIcons != null ? poiIcons.size() : "<null>"));
        // A null list, from a reply that could not be read, keeps the old cache; an empty but
        // non-null list is still passed to the cache and counts as an update.
        if (poiIcons != null) {
            PoiIconCache.instance().updatePoiIconCache(context, poiIcons);
            cacheUpdated = true;
        }
        else {
            Logger.d(TAG, "No POI icons received, keeping old POI icon cache content");
        }

        return cacheUpdated;
    }

    @Override
    protected void onPostExecute(Boolean cacheUpdated) {
        Logger.d(TAG, "Updating POI icon cache done");
    }
}
