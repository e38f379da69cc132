/*
 * Runs check-in and check-out against the tracking server and keeps the device's local track state
 * in line with the server's answers. Check-in and check-out first ask TravelLocationHandler for a
 * tracking point, then call the Retrofit-generated TrackServiceDefinition, and turn each Response
 * into a value or an error through applyHTTPErrorHandling. A successful answer moves the device
 * into checked-in state (local track stored, location service started, reminder on, event alarm
 * set) or checked-out state (local data cleared, location service stopped, reminder off).
 * Performance and failure events go through eventCreator along the way, and the isCheckingIn flag
 * is shared across checkin() calls.
 */
package ch.quaberen.mobile.android.sdk.track.service;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.eventbus.AutomaticCheckoutNotification;
import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderAlarm;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.track.DisplayDelegate;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.track.model.TrackIdResponse;
import ch.quaberen.mobile.android.sdk.track.utils.TrackUtils;
import ch.quaberen.mobile.android.sdk.utils.PerformanceEventData;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.sql.SQLException;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Service which provides http resources to get track information.
 */
@Singleton
public class TrackService extends BaseService {

    private static final String LOG_TAG = "TrackService";

    /**
     * The injected fields are filled by inject() inside the constructor, so they are still null
     * while super(wrapper) runs.
     */
    @Inject
    TrackRepository trackRepository;

    @Inject
    DatabaseLoadHelper databaseLoadHelper;

    @Inject
    TravelLocationHandler travelLocationHandler;

    @Inject
    TrackingPointService trackingPointService;

    @Inject
    EventSenderAlarm eventSenderAlarm;

    @Inject
    Context context;

    @Inject
    AutoCheckoutRepository autoCheckOutRepository;

    @Inject
    CheckoutReminderHandler checkoutReminderHandler;

    /**
     * Passed on to ModelMapper when the internal check-in request is built.
     */
    private DisplayDelegate displayDelegate;
    /**
     * Every server call in this class goes through this definition, built from the wrapper's
     * Retrofit instance.
     */
    private final TrackServiceDefinition trackServiceDefinition;

    /**
     * Guards checkin() against a second call while one is in progress. It is set before the point
     * search starts and cleared when the check-in chain ends with any error, or after the track
     * has been mapped.
     */
    private boolean isCheckingIn;

    public TrackService(ServiceWrapper wrapper, DisplayDelegate displayDelegate) {
        super(wrapper);
        inject();
        this.trackServiceDefinition = createServiceDefinition(wrapper.getRetrofit());
        this.displayDelegate = displayDelegate;
    }

    /**
     * Overridable so a subclass can supply its own TrackServiceDefinition; it is called from the
     * constructor before displayDelegate is set.
     */
    protected TrackServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(TrackServiceDefinition.class);
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    /**
     * Chains four steps: point search, internal request build, server check-in, then local storage
     * and mapping to Track. Each failure path clears isCheckingIn so that a later call is not
     * rejected.
     */
    public Observable<Track> checkin(final CheckinRequest checkinRequest) {
        Logger.i("checkin(), %s", checkinRequest.toString());

        if (!isUserRegistered()) {
            return Observable.error(createUnauthorizedException());
        }

        // A second call made while a chain is still pending gets a MULTIPLE_CONCURRENT_CHECKINS
        // error without touching the first chain.
        if (isCheckingIn) {
            return Observable.error(createMultipleCheckinException());
        } else {
            isCheckingIn = true;
            // One timestamp is used for the point search, stamped on the found point, and sent in
            // the request, so all three carry the same instant.
            final Date checkinTime = new Date();
            final PerformanceEventData performanceEventData = new PerformanceEventData();
            performanceEventData.setDescription(PerformanceEventData.EventDescription.CHECKIN_PERFORMANCE);
            // This doOnError sits directly after the point search, so it records the geo-point end
            // time and a CHECKIN_FAILED event only for errors raised by that search.
            return travelLocationHandler.getCheckinPoint(checkinTime)
                    .doOnError(throwable -> {
                        isCheckingIn = false;
                        performanceEventData.setEndTimeGeoPoint(System.currentTimeMillis());
                        eventCreator.createPerformanceEvent(performanceEventData);
                        eventCreator.createCheckInOutFailureEvent(Event.EventType.CHECKIN_FAILED,
                                "Timeout while searching a valid tracking point");
                    }).flatMap(trackingPoint -> {
                        performanceEventData.setEndTimeGeoPoint(System.currentTimeMillis());
                        trackingPoint.setTimestamp(checkinTime);
                        // createInternalCheckinRequest is declared to throw, so a mapping failure
                        // is turned into an error emission here with the flag cleared.
                        try {
                            return createInternalCheckinRequest(checkinRequest, trackingPoint, checkinTime);
                        } catch (Exception e) {
                            isCheckingIn = false;
                            return Observable.error(e);
                        }
                    }).flatMap(checkinRequestInternal -> trackServiceDefinition.checkIn(checkinRequestInternal).compose(this::applySchedulers))
                    .flatMap(response -> {
                        // The URL and end time are taken from the raw response whether the call
                        // succeeded or not.
                        performanceEventData.setUrl(response.raw().request().url().toString());
                        performanceEventData.setEndTime(System.currentTimeMillis());
                        eventCreator.createPerformanceEvent(performanceEventData);
                        // Short-circuiting means the local track is written only for a successful
                        // response; a storage failure makes this condition false.
                        if (response.isSuccessful() && updateLocalTrack(response.body())) {
                            startLocationServiceIfNeeded();
                            checkoutReminderHandler.activateReminder();
                            return Observable.just(response.body());
                        } else {
                            // Both failure branches stop the location service and clear the flag
                            // before emitting their error.
                            isCheckingIn = false;
                            stopLocationService();
                            if (response.isSuccessful()) {
                                // Checked in on the server, but the track could not be stored
                                SDKError sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, "Creating local track failed");
                                // The server has already accepted the check-in here, yet the
                                // caller receives an error.
                                return Observable.error(new SDKException(sdkError));
                            }
                            // Non-successful HTTP answers are handled centrally and tagged as
                            // CHECKIN_FAILED.
                            return applyHTTPErrorHandling(response, Event.EventType.CHECKIN_FAILED);
                        }
                    }).compose(this::applySchedulers).map(trackDAO -> {
                        // The event alarm is set and the flag cleared only once the stored track
                        // has been mapped for the caller. The trailing doOnError catches errors
                        // from any earlier step.
                        Track track = ModelMapper.createTrackFromTrackDAO(trackDAO, databaseLoadHelper);
                        eventSenderAlarm.setAlarm();
                        isCheckingIn = false;
                        return track;
                    }).doOnError(throwable -> isCheckingIn = false);
        }
    }

    /**
     * Resolves the local track, records a check-out point, flushes unsent points, then calls the
     * server's checkout with the local track id.
     */
    public Observable<CheckoutResponse> checkout(CheckoutRequest checkoutRequest) {
        Logger.i("checkout(), %s", checkoutRequest.toString());

        if (!isUserRegistered()) {
            return Observable.error(createUnauthorizedException());
        }

        // The location service is stopped before the track check, so it is stopped even when the
        // call then fails for lack of a track.
        Long trackId = getLocalTrackId();
        stopLocationService();

        // getLocalTrackId returns 0L when no local track exists. The Long is unboxed for this
        // comparison, so such a call ends with NO_TRACK_FOR_CHECKOUT.
        if (trackId == 0) {
            SDKError sdkError = new SDKError(SDKError.Code.NO_TRACK_FOR_CHECKOUT);
            return Observable.error(new SDKException(sdkError));
        }

        final PerformanceEventData performanceEventData = new PerformanceEventData();
        performanceEventData.setDescription(PerformanceEventData.EventDescription.CHECKOUT_PERFORMANCE);

        return travelLocationHandler.getCheckoutPoint()
                .doOnError(throwable -> {
                    performanceEventData.setEndTimeGeoPoint(System.currentTimeMillis());
                    eventCreator.createPerformanceEvent(performanceEventData);
                    eventCreator.createCheckInOutFailureEvent(Event.EventType.CHECKOUT_FAILED,
                            "Timeout exception due to taking to long to find a valid tracking point");
                }).flatMap(trackingPoint -> {
                    performanceEventData.setEndTimeGeoPoint(System.currentTimeMillis());
                    try {
                        // The point is tagged with the track id and the current time and stored
                        // locally before the server is contacted.
                        trackingPoint.setTrackId(trackId);
                        Date now = new Date();
                        trackingPoint.setTimestamp(now);
                        Logger.i("Timestamp check-out tracking point: %s", now);
                        trackRepository.createLocalTrackingPoint(trackingPoint);
                        // Any unsent points, including the one just stored, are sent before the
                        // checkout request is made.
                        if (!trackRepository.getNotSentLocalTrackingPoints().isEmpty()) {
                            return trackingPointService.sendAndUpdateTrackingPoints()
                                    .flatMap(Observable::just).compose(this::applySchedulers);
                        } else {
                            // When nothing is pending, a placeholder item keeps the chain moving
                            // on to the checkout call.
                            return Observable.just(new Object()).compose(this::applySchedulers);
                        }
                    } catch (SQLException sqlException) {
                        // A failed local write ends the chain, so the server checkout is never
                        // sent.
                        Logger.e(sqlException);
                        return Observable.error(sqlException);
                    }
                }).flatMap(result -> {
                    CheckoutRequestInternal checkoutRequestInternal = ModelMapper.createInternalFromCheckoutRequest(checkoutRequest);
                    return trackServiceDefinition.checkout(trackId, checkoutRequestInternal)
                            .compose(this::applySchedulers);
                }).flatMap(handleCheckoutResponse(performanceEventData))
                .compose(this::applySchedulers);
    }

    /**
     * Builds the final step of checkout(): it records the performance event, moves to checked-out
     * state on success, and hands failures to applyHTTPErrorHandling as CHECKOUT_FAILED.
     */
    private Function<Response<CheckoutResponse>, Observable<CheckoutResponse>> handleCheckoutResponse(PerformanceEventData performanceEventData) {
        return response -> {
            performanceEventData.setUrl(response.raw().request().url().toString());
            performanceEventData.setEndTime(System.currentTimeMillis());
            eventCreator.createPerformanceEvent(performanceEventData);

            if (response.isSuccessful()) {
                setCheckedOutState();
                return Observable.just(response.body());
            } else {
                return applyHTTPErrorHandling(response, Event.EventType.CHECKOUT_FAILED);
            }
        };
    }

    /**
     * Asks the server for the current track. On success the local state is set to checked-in
     * before mapping. An APIException with NO_TRACK_FOUND switches the device to checked-out
     * state, and the error still reaches the subscriber.
     */
    public Maybe<Track> getCurrentTrack() {
        return trackServiceDefinition.getCurrentTrack()
                .flatMapMaybe(this::applyHttpErrorHandling)
                .compose(this::applySchedulers)
                .doOnSuccess(this::setCheckedInState)
                .map(trackDAO -> ModelMapper.createTrackFromTrackDAO(trackDAO, databaseLoadHelper))
                .doOnError(throwable -> {
                    if (throwable instanceof APIException) {
                        APIError apiError = ((APIException) throwable).getAPIError();
                        if (apiError.getErrorCode() == APIError.Code.NO_TRACK_FOUND) {
                            setCheckedOutState();
                        }
                    }
                });
    }

    /**
     * Single.fromObservable expects exactly one item from the id call. A null id in the response
     * means no active track: the local state is cleared and the Maybe completes empty.
     */
    public Maybe<Long> getCurrentTrackId() {
        Observable<TrackIdResponse> currentTrackIdObservable = trackServiceDefinition.getCurrentTrackId()
                .flatMap(this::applyHTTPErrorHandling)
                .compose(this::applySchedulers);
        return Single.fromObservable(currentTrackIdObservable).flatMapMaybe(trackIdResponse -> {
            Long trackId = trackIdResponse.getTrackId();
            if (trackId == null) {
                setCheckedOutState();
                return Maybe.empty();
            } else {
                return Maybe.just(trackId);
            }
        });
    }

    /**
     * Brings the device into checked-in state from a server track. A failure to store the track is
     * only logged, because the boolean from updateLocalTrack is ignored here.
     */
    final void setCheckedInState(TrackDAO trackDAO) {
        Logger.d("set checked in state");
        updateLocalTrack(trackDAO);
        startLocationServiceIfNeeded();
        checkoutReminderHandler.activateReminder();
        eventSenderAlarm.setAlarm();
    }

    /**
     * Clears the local track and points, stops the location service and turns the reminder off.
     * The automatic-checkout notification is posted only when the repository reports an automatic
     * checkout.
     */
    private void setCheckedOutState() {
        Logger.d("set checked out state");
        cleanupLocalData();
        stopLocationService();
        checkoutReminderHandler.deactivateReminder();
        if (autoCheckOutRepository.isAutomaticCheckedOut()) {
            EventBus.getDefault().post(new AutomaticCheckoutNotification());
        }
    }

    /**
     * 0L stands for no local track and is what checkout() tests against.
     */
    protected Long getLocalTrackId() {
        if (TrackUtils.hasTrack(trackRepository)) {
            return trackRepository.getLocalTrack().getTrackId();
        } else {
            return 0L;
        }
    }

    /**
     * Any exception from the repository is logged and reported as false rather than thrown.
     */
    protected boolean updateLocalTrack(TrackDAO trackDAO) {
        try {
            trackRepository.createLocalTrack(trackDAO);
            return true;
        } catch (Exception e) {
            Logger.e(e, "Creating local track failed");
            return false;
        }
    }

    /**
     * A failed cleanup is only logged, so the checked-out transition continues.
     */
    private void cleanupLocalData() {
        try {
            trackRepository.cleanupLocalTrackAndTrackingPoint();
        } catch (SQLException sqlException) {
            Logger.e(sqlException, "cleanupLocalData() failed");
        }
    }

    /**
     * A null point becomes a NO_TRACKING_POINT_FOUND error emission instead of an exception.
     */
    private Observable<CheckinRequestInternal> createInternalCheckinRequest(CheckinRequest checkinRequest, TrackingPoint checkinPoint, Date checkinTime) throws Exception {
        if (checkinPoint == null) {
            SDKError sdkError = new SDKError(SDKError.Code.NO_TRACKING_POINT_FOUND);
            return Observable.error(new SDKException(sdkError));
        } else {
            return Observable.just(ModelMapper.createInternalFromCheckinRequest(checkinRequest, checkinPoint, context, checkinTime, displayDelegate));
        }
    }

    private void startLocationServiceIfNeeded() {
        // The static isRunning flag prevents a second startService while the service is already
        // up.
        if (!LocationService.isRunning) {
            Logger.d("Start location service");
            context.startService(LocationService.getCallingIntent(context));
        }
    }

    private void stopLocationService() {
        Logger.d("Stop location service");
        // Called with no isRunning check, so a stop request is sent even when the service is not
        // running.
        context.stopService(LocationService.getCallingIntent(context));
    }

    private SDKException createMultipleCheckinException() {
        SDKError sdkError = new SDKError(SDKError.Code.MULTIPLE_CONCURRENT_CHECKINS);
        return new SDKException(sdkError);
    }

    /**
     * Successful responses pass their body through. HTTP status 500 becomes SDKError 9999, carrying
     * the status message when there is one; the body is not read. Other failures are parsed as
     * APIError and emitted as APIException. An unreadable error body becomes HttpException and an
     * OTHER event.
     */
    @SuppressWarnings("unchecked")
    public <R> Observable<R> applyHTTPErrorHandling(Response<R> response, Event.EventType eventType) {
        // Failures are split into two paths: the status code that matches
        // INTERNAL_SERVER_ERROR_CODE, and every other failure, which has its body parsed as
        // APIError.
        if (!response.isSuccessful()) {
            if (response.code() == SdkConstants.INTERNAL_SERVER_ERROR_CODE) {
                SDKError sdkError;
                String message = response.message();
                // Without a message the error is built from its code alone.
                if (message != null) {
                    sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, message);
                } else {
                    sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR);
                }
                SDKException sdkException = new SDKException(sdkError);
                Logger.e(sdkException);
                return Observable.error(sdkException);
            } else {
                // The converter comes from the base class's Retrofit instance, so the error body
                // is decoded the same way as normal bodies.
                Converter<ResponseBody, APIError> converter =
                        retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
                APIError apiError;
                try {
                    apiError = converter.convert(response.errorBody());
                    // A failure event with the server's error message is recorded before the error
                    // code is inspected.
                    eventCreator.createCheckInOutFailureEvent(eventType, apiError.getErrorMessage());
                    //app (user) must be checkout. Clean up everything
                    if (APIError.Code.AUTOCHECKOUT == apiError.getErrorCode()) {
                        Logger.i("AutoCheckout received");
                        try {
                            trackRepository.cleanupLocalTrackAndTrackingPoint();
                        } catch (SQLException sqlException) {
                            Logger.e(sqlException);
                        }
                        checkoutReminderHandler.deactivateReminder();
                        stopLocationService();
                        EventBus.getDefault().post(new AutomaticCheckoutNotification());
                    }
                    APIException apiException = new APIException(apiError);
                    Logger.e(apiException);
                    return Observable.error(apiException);
                } catch (IOException ioException) {
                    String message = "Technical Problem - Failure: " + ioException.getMessage();
                    eventCreator.createCustomEvent(Event.EventType.OTHER, message);
                    HttpException httpException = new HttpException(response);
                    Logger.e(httpException);
                    return Observable.error(httpException);
                }
            }
        } else {
            // For a successful response the body is emitted as it is.
            return Observable.just(response.body());
        }
    }
}
