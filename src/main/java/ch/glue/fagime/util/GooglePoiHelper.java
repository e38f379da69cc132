/*
 * Recognizes Google POI locations by their key prefix, extracts the Google Places ID from the key,
 * and refreshes POIs that lack coordinates by asking the backend for details.
 * retrieveUpdatedGooglePoiIfNecessary calls retrieveGooglePoiDetails, which sends the key with the
 * current Places session ID and then replaces that ID through GooglePlacesSessionId, so each
 * details request closes a session. convertGooglePoiKey rewrites a Google POI's key into a
 * coordinate-and-name form.
 */
package ch.glue.fagime.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class for dealing with Google POIs
 */

public class GooglePoiHelper {
    //---------- Constants ----------

    private static final String GOOGLE_POI_PREFIX = "poi:poigoogle";
    private static final String GOOGLE_PLACES_ID_PREFIX = "poi:poigoogle:googleplaces:";
    private static final int GOOGLE_PLACES_ID_PREFIX_LENGTH = GOOGLE_PLACES_ID_PREFIX.length();

    private static final String TAG = GooglePoiHelper.class.getSimpleName();

    //---------- Static functions ----------

    public static boolean isGooglePoi(@Nullable QLocation location) {
        String locationId = (location != null) ? location.getKey() : null;

        // GOOGLE_POI_PREFIX is itself the start of GOOGLE_PLACES_ID_PREFIX, so every key carrying
        // a Places ID also counts as a Google POI.
        return ((locationId != null) && locationId.startsWith(GOOGLE_POI_PREFIX));
    }

    @Nullable
    public static String getGooglePlacesIdFromLocation(@Nullable QLocation location) {
        String locationId = (location != null) ? location.getKey() : null;

        if ((locationId != null) && locationId.startsWith(GOOGLE_PLACES_ID_PREFIX)) {
            String googlePlacesId = null;

            // A key equal to the bare prefix yields null, not an empty ID; for example
            // "poi:poigoogle:googleplaces:abc" gives "abc".
            if ((locationId.length() - GOOGLE_PLACES_ID_PREFIX_LENGTH) > 0) {
                googlePlacesId = locationId.substring(GOOGLE_PLACES_ID_PREFIX_LENGTH);
            }

            return googlePlacesId;
        } else {
            return null;
        }
    }

    @Nullable
    public static QLocation retrieveUpdatedGooglePoiIfNecessary(@Nullable QLocation location, boolean keepName) {
        if (isGooglePoi(location)) {
            // Replace POI with an up-to-date version if its coordinates are missing

            LatLng latLng = location.getLatLng();

            // Both coordinates at exactly -1.0 count as missing, the same pair convertGooglePoiKey
            // writes when a location has none; location is non-null here because isGooglePoi
            // passed.
            if ((latLng == null) || ((latLng.getLatitude() == -1.0) && (latLng.getLongitude() == -1.0))) {
                // The name is saved first because the fetched Poi replaces location and may carry
                // a different name.
                String poiName = location.getName();

                location = GooglePoiHelper.retrieveGooglePoiDetails(location);

                if (location != null) {
                    if (keepName) {
                        location.setName(poiName);
                    }

                    latLng = location.getLatLng();

                    // If the refreshed POI still lacks coordinates, null is returned, so callers
                    // get a located POI or nothing.
                    if ((latLng == null) || ((latLng.getLatitude() == -1.0) && (latLng.getLongitude() == -1.0))) {
                        location = null;
                    }
                }
            }
        }

        return location;
    }

    /*
      Retrieves missing details for Google POIs from backend
     */

    public static Poi retrieveGooglePoiDetails(@NonNull final QLocation location) {
        Logger.d(TAG, ">>> retrieveGooglePoiDetails(" + location + ")");

        // The ID is read before regeneration, so this request uses the old session's ID, and the
        // session is renewed even when the location turns out not to be a Google POI.
        UUID googleSessionId = GooglePlacesSessionId.getInstance().getCurrentSessionId();

        Logger.d(TAG, ">>> retrieveGooglePoiDetails: Using Google Places session ID " + googleSessionId);

        // Generate new session ID
        GooglePlacesSessionId.getInstance().generateNewSessionId();

        if (!GooglePoiHelper.isGooglePoi(location)) {
            // Not Google POI
            return null;
        }

        Logger.d(TAG, ">>> retrieveGooglePoiDetails: Requesting POI details for ID = " + location.getKey());

        HttpHelper httpHelper = new HttpHelper("https://api.transit.example/api/mobile/v2/poi");
        Map<String, String> params = new HashMap<>();

        params.put("id", location.getKey());
        params.put("googleSessionId", googleSessionId.toString());

        String response = httpHelper.doGet(params);

        Logger.d(TAG, ">>> retrieveGooglePoiDetails: Response from backend: " + response);

        // A null HTTP response yields null; otherwise the body is parsed as JSON into a Poi.
        return (response != null) ? JsonHelper.readPoi(response) : null;
    }

    /*
      Map Google POI key (which uniquely identifies a POI on Google Places) to a well-known ID format
     */

    public static void convertGooglePoiKey(QLocation location) {
        if (location == null) {
            return;
        }

        if (GooglePoiHelper.isGooglePoi(location)) {
            LatLng latLng = location.getLatLng();
            double lat = -1.0;
            double lng = -1.0;

            if (latLng != null) {
                lat = latLng.getLatitude();
                lng = latLng.getLongitude();
            }

            // For example, a POI named Station at 46.9, 7.4 gets key "G:46.9:7.4:Station"; without
            // coordinates both numbers are -1.0.
            String locationId = "G" + ":" + lat + ":" + lng + ":" + location.getName();

            location.setKey(locationId);
        }
    }
}
