/*
 * Delivers fused location updates every second to one registered MyLocationListener and posts the
 * closest station for each update. registerListener stores the listener and either connects the
 * GoogleApiClient, whose onConnected then requests updates, or requests them directly. Each result
 * is converted to a TrackingPoint, passed to the listener, and matched against the nearest station
 * from DatabaseLoadHelper. A CurrentLocationDidChangeNotification is posted to the default
 * EventBus when a station is found. unregisterListener clears the listener and removes the
 * updates.
 */
package ch.quaberen.mobile.android.sdk.gps.location.provider;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.eventbus.CurrentLocationDidChangeNotification;
import ch.quaberen.mobile.android.sdk.gps.location.listener.MyLocationListener;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.station.model.StationWrapper;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;

/**
 * Location provider that delivers location updates to a registered listener and posts the closest station
 */
public class LocationProvider extends AbstractLocationProvider implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = LocationProvider.class.getSimpleName();


    /**
     * A null listener means no updates are wanted; both the start and stop helpers check it.
     */
    private MyLocationListener listener = null;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private final DatabaseLoadHelper databaseLoadHelper;


    public LocationProvider(Context context, EnvironmentInfo environmentInfo,
                                 DatabaseLoadHelper databaseLoadHelper,MockLocationUtil mockLocationUtil){
        super(context,environmentInfo,mockLocationUtil);
        // The client is built during construction, before databaseLoadHelper is assigned, so an
        // override of createGoogleApiClient must not use that field.
        googleApiClient = createGoogleApiClient();
        this.databaseLoadHelper = databaseLoadHelper;
    }
    
    protected GoogleApiClient createGoogleApiClient() {
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /*
    // ############################################################################
    // # Public supportive methods
    // ############################################################################
    */

    /**
     *
     * @param locationResult Send results to registered listener
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {

        TrackingPoint trackingPoint = convertLocationToTrackingPoint(locationResult);


        if (listener != null) {
            // The listener gets every point, including ones for which no station is found below.
            listener.onLocationUpdate(trackingPoint);
        }
        // The station lookup uses the converted point, so it needs a result whose last location is
        // not null.
        final StationWrapper station = databaseLoadHelper.getClosestStation(trackingPoint.getLat(), trackingPoint.getLng());

        // The notification is posted only when both the wrapper and its station entity exist.
        if(station!=null && station.getStation()!=null){
            final Station modelObjectStation = ModelMapper.createStationFromDao(station.getStation());
            // The raw Location sent with the notification is the same last location the point was
            // built from.
            final Location location = locationResult.getLastLocation();
            EventBus.getDefault().post(new CurrentLocationDidChangeNotification(modelObjectStation,location, trackingPoint.isFromMockProvider()));
        }

    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startListeningLocationChangesIfNeeded();
    }

    @Override
    public void onConnectionSuspended(int arg) {

        Logger.w("LocationClient connection has been suspend with param: %s", arg);
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

        Logger.w("LocationClient connection has failed");
        if(listener!=null) {
            listener.onConnectionFailed(result);
        }

    }


    /**
     * This provider ignores permission results, unlike the background provider, which creates a
     * GPS_OFF event.
     */
    @Override
    protected void checkPermissionEvent(boolean hasPermissionState) {

    }

    /**
     * Synchronized with unregisterListener so that setting or clearing the listener and requesting
     * or removing updates do not interleave.
     */
    public synchronized void registerListener (MyLocationListener listener) {

        // A null argument keeps any earlier listener, yet the connect or start steps below still
        // run.
        if (listener != null) {

            this.listener = listener;
        }

        // A missing permission also leads to the else branch, where the helper checks permission
        // again and requests nothing.
        if (checkPermission() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        } else {
            // Seems we are already connected, so we will just directly register for location updates.
            startListeningLocationChangesIfNeeded();
        }

        Logger.d("Register listener: %s", this.listener);
    }

    private void startListeningLocationChangesIfNeeded() {

        // Each call builds a new request; passing the same callback to the fused client again
        // replaces its earlier request rather than adding a second one.
        if (listener != null && checkPermission()) {

            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // 1000 ms interval and fastest interval give about one update per second.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            // A null looper makes the fused client call back on the calling thread, which needs a
            // Looper.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, this, null);
        }
    }

    private void stopListeningLocationChangesIfNeeded() {

        // Updates are removed only after the listener has been cleared, so the stop helper has no
        // effect while a listener is registered.
        if (listener == null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this);
        }
    }


    public synchronized void unregisterListener() {

        Logger.d("Unregister listener: %s", listener);
        this.listener = null;
        // Clearing the listener first is needed, since the stop helper removes updates only when
        // the listener is null.
        stopListeningLocationChangesIfNeeded();
    }

}
