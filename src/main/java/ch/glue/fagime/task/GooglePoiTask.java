/*
 * Fetches Google POI details for one location in the background through GooglePoiHelper. It then
 * hands them, together with the location that was asked about, to the callback on the main thread.
 * The callback is held only through a weak reference, so a running task does not keep a discarded
 * listener alive.
 */
package ch.glue.fagime.task;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.Logger;

import java.lang.ref.WeakReference;

public class GooglePoiTask extends AsyncTask<Void, Void, Poi> {

    private static final String TAG = GooglePoiTask.class.getSimpleName();

    public interface Callback {
        void onGooglePoiReceived(@NonNull QLocation queryLocation, @Nullable Poi googlePoi);
    }

    /**
     * If the callback has been garbage-collected before the task finishes, the result is dropped
     * without notice.
     */
    private final WeakReference<Callback> callbackWeakReference;
    private final QLocation inputLocation;

    /**
     * Creates a POI task for requesting Google POI details for the given location.
     *
     * @param callback The callback to call when done.
     * @param inputLocation The location to request the POI details for.
     */
    public GooglePoiTask(@Nullable Callback callback, @NonNull QLocation inputLocation) {
        this.callbackWeakReference = new WeakReference<>(callback);
        this.inputLocation = inputLocation;
    }

    @Override
    protected Poi doInBackground(Void... voids) {
        Logger.d(TAG, "doInBackground()");
        return GooglePoiHelper.retrieveGooglePoiDetails(inputLocation);
    }

    @Override
    protected void onPostExecute(Poi poi) {
        Logger.d(TAG, "onPostExecute(" + poi + ")");
        if (poi == null) {
            Logger.d(TAG, "No Google POI details received from backend");
        }
        Callback callback = callbackWeakReference.get();
        if (callback != null) {
            // Passing back the location that was asked about lets the caller tell which request
            // this reply belongs to when several are running.
            callback.onGooglePoiReceived(inputLocation, poi);
        }
    }

}
