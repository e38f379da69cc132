/*
 * Takes batches of locations delivered as intents, turns each Location into a TrackingPoint, and
 * stores under the open track's id only the points taken after that track's check-in and within
 * the profile's accuracy limit. It then uploads unsent points through TrackingPointService, unless
 * an upload is already running. An AUTOCHECKOUT API error from that upload stops LocationService,
 * turns off the checkout reminder, records the automatic checkout and clears the local track data.
 */
package ch.quaberen.mobile.android.sdk.gps.location.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.android.gms.location.LocationResult;

import io.reactivex.disposables.CompositeDisposable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

@SuppressWarnings("WeakerAccess")
public class LocationReceiverService extends IntentService {


    /**
     * The fields are package-private so the injector class in this package can assign them
     * directly. All of them are set during construction through inject().
     */
    @Inject
    TrackingPointService trackingPointService;
    @Inject
    TrackRepository trackRepository;
    @Inject
    EnvironmentInfo environmentInfo;
    @Inject
    Context context;
    @Inject
    CheckoutReminderHandler checkoutReminderHandler;
    @Inject
    AutoCheckoutRepository checkoutReasonRepository;
    @Inject
    MockLocationUtil mockLocationUtil;
    @Inject
    SchedulerWrapper schedulerWrapper;
    /**
     * Supplies getMaxAccuracy, the largest accuracy value a point may have and still be stored.
     */
    @Inject
    BackgroundLocationProfile backgroundLocationProfile;
    private CompositeDisposable disposables = new CompositeDisposable();
    public LocationReceiverService() {
        super("LocationReceiverService");
        // Injection runs in the constructor, not in onCreate, so LibraryComponent.Holder must
        // already hold a component when the system creates this service.
        inject();
    }

    public LocationReceiverService(String name) {
        super(name);
        inject();
    }

    /**
     * Protected so a subclass can change how the fields are filled; the default asks the shared
     * LibraryComponent to inject this instance.
     */
    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    /**
     * Called when an intent arrives; handles it if it contains a @LocationResult.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Logger.d("onHandleIntent()");

        // A null intent, or one without a location result, is ignored, so nothing is stored or
        // sent.
        if (intent != null && LocationResult.hasResult(intent)) {

            LocationResult result = LocationResult.extractResult(intent);
            Logger.d("Number of received locations: %s", result.getLocations().size());

            // Each location is converted, checked and written one at a time; a rejected point is
            // only logged and skipped.
            for (final Location location : result.getLocations()) {

                TrackingPoint newPoint = convertLocationToTrackingPoint(location);
                if (isTrackingPointValid(newPoint)) {
                    persistPoint(newPoint);
                }
            }

            // don't start sending points if they are already sending
            if (!trackingPointService.isSendingPoints) {
                sendTrackingPoints();
            }
        }
    }

    /**
     * Accepts a point only when it is non-null, a local track exists, its fix time is strictly
     * after the track's check-in and its accuracy is at most the profile maximum. Example: with
     * check-in at 1000 ms, a fix at 1000 ms is rejected because after() is strict, but one at 1001
     * ms passes. With a maximum of 50, an accuracy of 50.0 passes and 50.1 fails.
     */
    private boolean isTrackingPointValid(TrackingPoint trackingPoint) {
        boolean isValid = false;
        if (trackingPoint != null && getTrack() != null &&
                // gps fix must be after checkin time
                trackingPoint.getGpsFixTimestamp().after(getTrack().getCheckinTime()) &&
                // accuracy must not exceed the profile's max accuracy
                trackingPoint.getAccuracy() <= backgroundLocationProfile.getMaxAccuracy()) {
            isValid = true;
        }

        Logger.d("Tracking point is " + (isValid ? "VALID" : "INVALID") + ": " + trackingPoint);
        return isValid;
    }

    /**
     * Returns null for a null location, which isTrackingPointValid then rejects.
     */
    protected TrackingPoint convertLocationToTrackingPoint(Location location) {

        if (location == null) return null;

        TrackingPoint point = new TrackingPoint();
        point.setTime(location.getTime());
        // time and gpsFixTimestamp both come from the fix time, while timestamp records when this
        // service built the point.
        point.setTimestamp(new Date());
        point.setAccuracy((double) location.getAccuracy());
        // Speed stays null when the location has none, so a missing reading is not stored as 0.
        point.setSpeed(location.hasSpeed() ? location.getSpeed() : null);
        point.setBatteryLevel(environmentInfo.getBatteryLevel());
        point.setAlt(location.getAltitude());
        point.setConnectionType(location.getProvider());
        point.setGpsFixTimestamp(new Date(location.getTime()));
        point.setLat(location.getLatitude());
        point.setLng(location.getLongitude());
        point.setCarrier(environmentInfo.getCarrier());

        boolean isFromMockProvider = mockLocationUtil.isMockLocation(location);
        // This overwrites the provider value set above, so mock fixes carry the connection type
        // mockProvider and all others keep their provider name.
        point.setConnectionType(isFromMockProvider ? "mockProvider" : location.getProvider());
        point.setFromMockProvider(isFromMockProvider);

        return point;
    }

    /**
     * Gives the point the current local track's id before inserting it. With no local track the
     * point is dropped. A database error is logged rather than thrown, so later locations in the
     * batch are still processed.
     */
    private void persistPoint(TrackingPoint point) {
        try {
            if (getTrack() != null) {
                point.setTrackId(getTrack().getTrackId());
                trackRepository.createLocalTrackingPoint(point);
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
    }

    private TrackDAO getTrack() {
        return trackRepository.getLocalTrack();
    }

    /**
     * The list read here only decides whether to upload and what to log, since
     * sendAndUpdateTrackingPoints takes no arguments. A read error leaves the list null, and
     * nothing is sent.
     */
    private void sendTrackingPoints() {

        List<TrackingPoint> points = null;
        try {
            points = trackRepository.getNotSentLocalTrackingPoints();
        } catch (SQLException e) {
            Logger.e(e, "Error reading local tracking points");
        }

        if (points != null && !points.isEmpty()) {
            Logger.d("Tracking points to send:");

            for (TrackingPoint point : points) {
                Logger.d(point.toString());
            }

            // The work runs on the IO scheduler and both callbacks run on the main scheduler. Only
            // an APIException whose error code is AUTOCHECKOUT triggers the checkout steps; any
            // other failure is just logged.
            trackingPointService.sendAndUpdateTrackingPoints()
                    .subscribeOn(schedulerWrapper.getIOScheduler())
                    .observeOn(schedulerWrapper.getMainScheduler())
                    .subscribe(
                            trackingPointDAOS -> {
                                Logger.i("Tracking points successfully sent and updated");
                            },
                            throwable -> {
                                Logger.e("Error sending and updating tracking points");
                                if (throwable instanceof APIException) {
                                    APIError apiError = ((APIException) throwable).getAPIError();
                                    Logger.e("Error-Message: %s", apiError.getErrorMessage());

                                    if (apiError.getErrorCode() == APIError.Code.AUTOCHECKOUT) {
                                        // stop the location provider/ location foreground service
                                        stopLocationService();

                                        // deactivate the checkout reminder
                                        checkoutReminderHandler.deactivateReminder();

                                        // mark the track as automatically checked out
                                        checkoutReasonRepository.setAutomaticCheckedOut(true);

                                        // cleanup local checkout data
                                        try {
                                            // A failed cleanup is only logged; the
                                            // automatic-checkout flag set above stays true.
                                            trackRepository.cleanupLocalTrackAndTrackingPoint();
                                        } catch (SQLException e) {
                                            Logger.e(e, "Cleanup local tracking points failed");
                                        }
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Uses the same explicit intent that starts LocationService. That service's onDestroy checks
     * again for a track after 5 seconds and broadcasts a restart request only if one still exists.
     */
    private void stopLocationService() {
        context.stopService(LocationService.getCallingIntent(context));
    }
}
