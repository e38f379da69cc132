/*
 * Requests high-accuracy fused location updates that are sent to LocationReceiverService through a
 * PendingIntent instead of to this callback. startTracking connects the GoogleApiClient, and
 * onConnected then builds the request from the profile's interval and registers it if permission
 * is granted. stopTracking removes that registration and disconnects. A suspended connection
 * reconnects at once, and a failed one is posted to the default EventBus as
 * GooglePlayServiceConnectionFailed. A lost location permission raises one GPS_OFF event per
 * period of denial.
 */
package ch.quaberen.mobile.android.sdk.gps.location.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.eventbus.GooglePlayServiceConnectionFailed;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationReceiverService;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;

/**
 * Background location provider that delivers location updates to a background service
 */
public class BackgroundLocationProvider extends AbstractLocationProvider implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = BackgroundLocationProvider.class
            .getSimpleName();

    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;
    private LocationRequest locationRequest;

    private final EventCreator eventCreator;

    private BackgroundLocationProfile locationProfile;

    /**
     * Maximum wait in milliseconds (150 s) handed to setMaxWaitTime, so the service may get
     * batched locations up to this late.
     */
    public static final int FETCH_LOCATION_MAX_TIME = 150000;

    /**
     * True while the last permission check found the permission denied; it keeps repeated checks
     * from creating more GPS_OFF events.
     */
    private boolean hasGpsPermissionDenied;

    // ############################################################################
    // # Constructor
    // ############################################################################
    public BackgroundLocationProvider(final Context context,
                                      final EnvironmentInfo environmentInfo,
                                      final EventCreator eventCreator,
                                      MockLocationUtil mockLocationUtil,
                                      BackgroundLocationProfile locationProfile) {
        super(context, environmentInfo, mockLocationUtil);

        this.eventCreator = eventCreator;
        this.locationProfile = locationProfile;

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Request background location updates
     */
    public void startTracking() {

        Logger.i("START TRACKING");
        // Connecting only when not yet connected avoids starting a second connection while updates
        // are already running.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Remove background location updates
     */
    public void stopTracking() {

        Logger.i("STOP TRACKING");
        // Updates are removed only if a request was made. A connected client is always
        // disconnected.
        if (googleApiClient.isConnected()) {
            if (pendingIntent != null) {
                Logger.i("Remove location updates");

                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(pendingIntent);
            }
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Interval and fastest interval are both the profile interval, so updates are not
        // delivered more often than that.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(locationProfile.getUpdateInterval())
                .setFastestInterval(locationProfile.getUpdateInterval())
                .setMaxWaitTime(FETCH_LOCATION_MAX_TIME);

        // Without permission no request is made, and pendingIntent keeps its old value, null if no
        // request has been made yet.
        if (checkPermission()) {
            Intent intent = new Intent(context, LocationReceiverService.class);

            // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each
            // connection, which lets stopTracking remove the registration.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Logger.i("Request location updates");
            //Use FusedLocationApi to combine sensor data
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, pendingIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int arg) {

        Logger.d("LocationClient connection has been suspend with param: %s", arg);
        // Reconnecting calls onConnected again, which repeats the location request.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

        Logger.w("Location client connection failed");

        EventBus.getDefault().post(new GooglePlayServiceConnectionFailed(result));
    }


    @Override
    protected void checkPermissionEvent(boolean hasPermissionState) {


        // Example: first denial with the flag false creates GPS_OFF; later denials find the flag
        // true and create nothing; a granted check clears the flag, so the next denial creates
        // GPS_OFF again.
        if (!hasPermissionState && !hasGpsPermissionDenied) {
            eventCreator.createEvent(Event.EventType.GPS_OFF);
            hasGpsPermissionDenied = true;
        }

        hasGpsPermissionDenied = !hasPermissionState;

    }



}
