package ch.quaberen.mobile.android.sdk.gps.location.listener;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import com.google.android.gms.common.ConnectionResult;

/**
 * LocationProvider holds at most one implementation at a time and forwards both callbacks to it.
 */
public interface MyLocationListener {

    /**
     * Receive a GPS location update.
     *
     * @param trackingPoint location model with raw data and checkpoint data
     */
    void onLocationUpdate(TrackingPoint trackingPoint);

    /**
     * Report if Google Play Service on device has failed or is not working
     * properly.
     *
     * @param connectionResult
     *            google client connection
     */
    void onConnectionFailed(@NonNull ConnectionResult connectionResult);
}
