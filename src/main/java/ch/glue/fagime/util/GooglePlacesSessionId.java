/*
 * Holds one process-wide random UUID as the current Google Places session ID, created when the
 * class loads; reads and regenerations share the instance lock, so a caller never sees a
 * half-replaced ID.
 */
package ch.glue.fagime.util;

import ch.glue.fagime.task.GooglePoiTask;

import java.util.UUID;

/**
 * Singleton class handling Google Places session IDs
 */

public class GooglePlacesSessionId {
    //---------- Constants ----------

    private final static String TAG = GooglePoiTask.class.getSimpleName();

    //---------- Instance variables ----------

    private UUID googleSessionId;

    //---------- Singleton handling ----------

    private static final GooglePlacesSessionId INSTANCE = new GooglePlacesSessionId();

    public static GooglePlacesSessionId getInstance() {
        return INSTANCE;
    }

    //---------- Construction ----------

    private GooglePlacesSessionId() {
        // Drawing the first ID here means getCurrentSessionId never returns null, even before any
        // caller regenerates it.
        generateNewSessionId();
    }

    //---------- Functions ----------

    public synchronized UUID getCurrentSessionId() {
        return googleSessionId;
    }

    public synchronized void generateNewSessionId() {
        this.googleSessionId = UUID.randomUUID();

        Logger.d(TAG, "New Google session ID: " + googleSessionId);
    }
}
