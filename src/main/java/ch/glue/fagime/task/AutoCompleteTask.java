package ch.glue.fagime.task;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.GooglePlacesSessionId;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result contract: an empty list means the query was too short and no request was made. Null means
 * the request returned nothing.
 */
public class AutoCompleteTask extends AsyncTask<String, Void, List<QLocation>> {

    private static final String TAG = AutoCompleteTask.class.getSimpleName();

    private static final int MIN_QUERY_LENGTH_FOR_BACKEND_SUGGESTION = 2;

    public interface Callback {
        void onAutoCompleteDone(@Nullable String queryString, @Nullable List<QLocation> result);
    }

    private String queryString;
    private final HttpHelper httpHelper;
    private final WeakReference<Callback> callbackWeakReference;

    /**
     * Creates a task for requesting place auto-complete suggestions for a given query string. The
     * task must be executed by means of the execute method which receives up to three strings:
     * At [0] there is the query string, at [1] the latitude as a string and at [2] the longitude
     * as a string.
     *
     * @param backendUrl The URL of the auto-complete web request.
     * @param callback The callback to call when done.
     */
    public AutoCompleteTask(@NonNull String backendUrl, @Nullable Callback callback) {
        httpHelper = new HttpHelper(backendUrl);
        callbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    protected List<QLocation> doInBackground(String... params) {
        // params[0] must exist: execute() with no arguments throws here.
        queryString = params[0];

        // With a minimum of 2, "a" returns an empty list and "ab" triggers a request.
        if (queryString != null && queryString.length() >= MIN_QUERY_LENGTH_FOR_BACKEND_SUGGESTION) {
            Map<String, String> map = new HashMap<>();
            // Coordinates are sent only when all three parameters are passed. A call with just a
            // query and a latitude sends neither.
            if (params.length > 2) {
                if (params[1] != null) {
                    map.put("latitude", params[1]);
                }
                if (params[2] != null) {
                    map.put("longitude", params[2]);
                }
            }
            map.put("needle", queryString);

            map.put("googleSessionId", GooglePlacesSessionId.getInstance().getCurrentSessionId().toString()); //for google places API.

            String res = httpHelper.doGet(map);
            return res != null ? JsonHelper.readLocations(res) : null;
        }

        Logger.d(TAG, "Query string too short --> Returning empty suggestion list instead of executing web request");
        return new ArrayList<>(0);
    }


    @Override
    protected void onPostExecute(List<QLocation> autoCompleteResult) {
        if (autoCompleteResult == null) {
            Logger.d(TAG, "No suggestions received from backend (error)");
        }
        // If the callback has already been collected, the result is dropped silently.
        Callback callback = callbackWeakReference.get();
        if (callback != null) {
            callback.onAutoCompleteDone(queryString, autoCompleteResult);
        }
    }

}
