/*
 * Receives geofence transitions and turns them into checkout notifications once motion is
 * detected. An enter for an active station records the fence id in a static set. Unless the fence
 * is at the local track's start station, it also subscribes once to the motion-detection subject
 * and starts MotionService. The first motion event clears the set, disposes the subscription,
 * stops MotionService and may post CheckoutReminderNotificationForStation on EventBus. An exit
 * removes the id and stops motion detection once no entered fence remains.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion.MotionService;
import ch.quaberen.mobile.android.sdk.eventbus.CheckoutReminderNotificationForStation;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.model.CheckoutReminderStateDetails;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Named;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionsIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String LOG_TAG = "GeofenceTransitionsIntentService";
    /**
     * Static so the entered fences outlive each service instance, which IntentService may destroy
     * between intents; each id is held at most once.
     */
    private static LinkedList<String> currentGeofences = new LinkedList<>();


    @Inject
    TrackRepository trackRepository;
    @Inject
    CheckoutReminderStateRepository checkoutReminderStateRepository;
    @Inject
    CheckoutRepository checkoutRepository;
    @Inject
    @Named("MOTION_DETECTION_EVENT")
    PublishSubject<Object> motionDetectionEvent;

    /**
     * Built in onCreate and used both to start and to stop MotionService.
     */
    Intent motionServiceIntent;

    /**
     * Static so a subscription made by one instance can be disposed by a later one; null means no
     * subscription is active.
     */
    private static Disposable motionSubscription;

    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must come before any intent is handled, because the handlers read the injected
        // repositories and subject.
        LibraryComponent.Holder.getLibraryComponent().inject(this);
        Logger.d("onCreate");
        motionServiceIntent = new Intent(this, MotionService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Error events are logged and dropped, and transitions other than enter and exit are
        // ignored.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Logger.d("geofence event error: " + geofencingEvent.getErrorCode());
            return;
        } else {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
                onGeofenceEntered(geofencingEvent);
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
                onGeofenceExited(geofencingEvent);
            }
        }
    }

    private void onGeofenceExited(GeofencingEvent geofencingEvent) {
        // stop detecting motion
        Logger.d("onGeofenceExited");
        // Stops motion detection only when this exit leaves no entered fence; for example, inside
        // fences A and B, exiting A leaves a count of 1 and MotionService keeps running.
        if (0 == exitedGeofence(getGeofenceId(geofencingEvent))) {
            stopService(motionServiceIntent);
            Logger.d("geofence: stop motion detection if running");
            if (motionSubscription != null) {
                motionSubscription.dispose();
                motionSubscription = null;
            }
        }
    }

    private void onGeofenceEntered(GeofencingEvent geofencingEvent) {
        // start detecting motion
        Logger.d("gonGeofenceEntered");
        // The id is the station's meta or didok, as GeofenceCheckoutReminder set it. An id that
        // matches no active station is ignored.
        if (!isActiveCheckoutStation(getGeofenceId(geofencingEvent))) {
            return;
        }
        // The id is recorded before the start-station check, so an entry at the start station is
        // still counted when its exit arrives.
        if (0 < enteredGeofence(getGeofenceId(geofencingEvent))) {

            // A fence around the station where the current local track started does not arm motion
            // detection.
            if (enteredStationEqualsStartStation(geofencingEvent)) {

                return;
            }

            // Only the first qualifying entry subscribes, and the lambda keeps that entry's event,
            // so the notification names the fence that created the subscription.
            if (motionSubscription == null) {
                motionSubscription = motionDetectionEvent
                        .subscribe(event -> onMotionDetected(geofencingEvent), throwable -> {
                        });
            }
            Logger.d("Geofence: start motion detection");
            // Runs on each qualifying entry; starting a service that is already running only
            // delivers another start command to it.
            startService(motionServiceIntent);
        }
    }

    /**
     * Checks only active entries, while getStationFromGeofenceId searches every stored entry.
     */
    private boolean isActiveCheckoutStation(String id) {
        for (CheckoutStation station : checkoutRepository.getActiveCheckoutEntries()) {
            if (id.equals(getGeofenceRequestId(station)))
                return true;
        }
        return false;
    }

    /**
     * The stored checkout station whose fence has this request id, or null.
     */
    private CheckoutStation getStationFromGeofenceId(String id) {
        for (CheckoutStation station : checkoutRepository.getCheckoutEntries()) {
            if (id.equals(getGeofenceRequestId(station)))
                return station;
        }
        return null;
    }

    /**
     * The request id GeofenceCheckoutReminder gives a station's fence: its meta when it has one,
     * otherwise its didok.
     */
    private static String getGeofenceRequestId(CheckoutStation station) {
        return station.getMeta() != null && station.getMeta().length() > 0 ? station.getMeta() : String.valueOf(station.getDidok());
    }

    private boolean enteredStationEqualsStartStation(GeofencingEvent geofencingEvent) {
        CheckoutStation station = getStationFromGeofenceId(getGeofenceId(geofencingEvent));
        // Yields false when there is no local track or no matching station. The comparison uses
        // didok values even when the fence id came from meta.
        return trackRepository != null && trackRepository.getLocalTrack() != null && station != null && station.getDidok() == trackRepository.getLocalTrack().getStartStationDidok();
    }

    /**
     * Only the first triggering fence is used; a null list gives an empty id.
     */
    private String getGeofenceId(GeofencingEvent geofencingEvent) {
        String id;
        try {
            id = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
        } catch (NullPointerException exception) {
            // This should never happen
            id = "";
        }
        return id;
    }

    /**
     * Clearing every entered fence means only a fresh enter event can arm motion detection again.
     */
    private void onMotionDetected(GeofencingEvent geofencingEvent) {
        Logger.d("Motion notification for Station: " + String.valueOf(geofencingEvent.getTriggeringGeofences().get(0)));
        currentGeofences.clear();
        motionSubscription.dispose();
        motionSubscription = null;
        stopService(motionServiceIntent);
        showNotificationForGeoFenceStation(geofencingEvent.getTriggeringGeofences().get(0));
    }

    /**
     * Posts nothing unless a local track exists, both stored reminder flags are set, and the fence
     * id maps to a stored station.
     */
    private void showNotificationForGeoFenceStation(Geofence geofence) {
        if (trackRepository.getLocalTrack() != null && isGeofenceReminderActive())
        {
            CheckoutStation checkoutStation = getStationFromGeofenceId(geofence.getRequestId());
            if (checkoutStation == null)
                return;
            Station station = getStationFromCheckoutStation(checkoutStation);
            Logger.d("CheckoutReminderNotificationForStation: " + station.getName());
            EventBus.getDefault().post(new CheckoutReminderNotificationForStation(station));
        }
    }

    private boolean isGeofenceReminderActive() {
        CheckoutReminderStateDetails checkoutReminderStateDetail = checkoutReminderStateRepository.getReminderModel();
        return checkoutReminderStateDetail.isActiveReminder() && checkoutReminderStateDetail.isGeofenceReminderActive();
    }

    /**
     * Only the name and didok are copied, so subscribers to the notification get nothing else
     * about the station.
     */
    private Station getStationFromCheckoutStation(CheckoutStation checkoutStation) {

        Station station = new Station();
        station.setName(checkoutStation.getName());
        station.setDidok(checkoutStation.getDidok());
        return station;
    }

    /**
     * Adds the id only when it is absent, so repeated enters for one fence count once, and returns
     * the new size.
     */
    private static synchronized int enteredGeofence(String geofenceId) {
        if (!currentGeofences.contains(geofenceId))
            currentGeofences.add(geofenceId);
        Log.d("GeofenceService", "enteredGeofence " + geofenceId + ", new count " + currentGeofences.size());
        return currentGeofences.size();
    }

    /**
     * Removing an id that was never entered leaves the set unchanged, so the count never drops
     * below zero.
     */
    private static synchronized int exitedGeofence(String geofenceId) {
        currentGeofences.remove(geofenceId);
        Log.d("GeofenceService", "exitedGeofence " + geofenceId + ", new count " + currentGeofences.size());
        return currentGeofences.size();
    }

    /**
     * Nothing in this class builds a client that would call back here, so these callbacks do
     * nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
