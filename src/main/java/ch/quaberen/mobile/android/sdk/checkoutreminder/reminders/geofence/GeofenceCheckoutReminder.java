/*
 * Turns the active checkout stations into Google Play geofences and registers them through a
 * GoogleApiClient. start() builds the fence list, tears down any earlier client through stop(),
 * then creates and connects a new client. Registration happens only in onConnected, after the
 * fine-location permission check, with a PendingIntent aimed at GeofenceTransitionsIntentService.
 * stop() removes those fences and disconnects, and connection failures are posted on the default
 * EventBus.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.ActivityCompat;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.BaseReminder;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.ReminderType;
import ch.quaberen.mobile.android.sdk.eventbus.GooglePlayServiceConnectionFailed;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceCheckoutReminder extends BaseReminder implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Radius in meters for stations without a meta value; stations with a non-empty meta get the
     * 150 meters of the next constant instead.
     */
    public static final int DISTANCE_TO_GEOFENCE_IN_METERS = 70;
    public static final int DISTANCE_TO_META_GEOFENCE_IN_METERS = 150;
    /**
     * Set only in onConnected, so it stays null until the first connection, and stop() skips fence
     * removal until then.
     */
    private PendingIntent mGeofenceRequestServiceIntent;
    private GoogleApiClient mApiClient;
    /**
     * Rebuilt by each start() and read later in onConnected, so a connection registers the list
     * from the latest start().
     */
    List<Geofence> mGeofenceList;
    private final CheckoutReminderHandler checkoutReminderHandler;

    public GeofenceCheckoutReminder(Context applicationContext, CheckoutReminderHandler checkoutReminderHandler) {
        super(applicationContext);
        this.checkoutReminderHandler = checkoutReminderHandler;
    }

    @Override
    public void start() {
        // With no active stations it returns before stop(), so an earlier client and its fences
        // are left as they were.
        mGeofenceList = assignGeofencePoints();
        if (mGeofenceList.size() == 0) {
            return;
        }
        stop();
        mApiClient = new GoogleApiClient.Builder(applicationContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        if (!mApiClient.isConnecting() || !mApiClient.isConnected()) {
            mApiClient.connect();
        }
    }

    /**
     * The request id is the meta string when it is non-empty and the didok as text otherwise. For
     * example, a station with meta "" and didok 8503000 gets the id "8503000" and a 70 m radius.
     */
    private List<Geofence> assignGeofencePoints() {

        List<Geofence> geofenceList = new ArrayList<>();
        for (CheckoutStation s : checkoutReminderHandler.getActiveCheckoutEntries()) {
            String geofenceId;
            int distance;
            if (s.getMeta() != null && s.getMeta().length() > 0) {
                geofenceId = s.getMeta();
                distance = DISTANCE_TO_META_GEOFENCE_IN_METERS;
            } else {
                geofenceId = String.valueOf(s.getDidok());
                distance = DISTANCE_TO_GEOFENCE_IN_METERS;
            }
            // Fences report both enter and exit and never expire. Their ids must match what
            // GeofenceTransitionsIntentService derives from each stored station.
            geofenceList.add(new Geofence.Builder()
                            .setRequestId(geofenceId)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setLoiteringDelay(1000 * 60) // 60s
                            .setCircularRegion(
                                    s.getLat(),
                                    s.getLng(),
                                    distance
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build()
            );
        }
        return geofenceList;
    }

    @Override
    public void stop() {
        if (mApiClient == null) return;
        // Removal needs a connected client and the same intent the fences were added with.
        if (mApiClient.isConnected() && mGeofenceRequestServiceIntent != null) {
            LocationServices.GeofencingApi.removeGeofences(mApiClient, mGeofenceRequestServiceIntent);
        }
        if (mApiClient.isConnecting() || mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Kept in a field so stop() and onConnectionSuspended can remove the geofences registered
        // with this same intent.
        mGeofenceRequestServiceIntent = getGeofenceTransitionPendingIntent();

        // Without fine-location permission the client stays connected but no fences are added.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // INITIAL_TRIGGER_ENTER makes Play services send an enter event right away for any
            // fence the device is already inside.
            GeofencingRequest mGeofenceRequest = new GeofencingRequest.Builder()
                    .addGeofences(mGeofenceList)
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .build();

            // TODO is the caller suposed to handle permissions from here?
            LocationServices.GeofencingApi.addGeofences(mApiClient, mGeofenceRequest, mGeofenceRequestServiceIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mGeofenceRequestServiceIntent != null) {
            LocationServices.GeofencingApi.removeGeofences(mApiClient, mGeofenceRequestServiceIntent);
        }
    }

    /**
     * Hands the failure result to EventBus subscribers; this class makes no new connection attempt
     * itself.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        EventBus.getDefault().post(new GooglePlayServiceConnectionFailed(connectionResult));
    }

    /**
     * A fixed request code of 0 with FLAG_UPDATE_CURRENT returns an equivalent PendingIntent on
     * each call, so a later removal matches fences added with an earlier intent.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(applicationContext, GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(applicationContext, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    /**
     * Reports the combined geofence-and-motion type, since entering a fence only arms motion
     * detection in GeofenceTransitionsIntentService.
     */
    @Override
    public ReminderType getType() {
        return ReminderType.GeofenceAndMotionReminder;
    }

    @VisibleForTesting
    List<Geofence> getGeofenceList() {
        return mGeofenceList;
    }
}
