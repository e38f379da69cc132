/*
 * Sends the locally stored tracking points that are not yet marked as sent to the backend in one
 * request, then marks each of them as sent in the repository. sendAndUpdateTrackingPoints checks
 * registration and returns an Observable; only when it is subscribed does sendAndUpdateSynchronous
 * read the points, run the blocking Retrofit call and emit the Response. applyResponseHandling
 * then turns that Response into a single placeholder Object or an HTTP error. The public
 * isSendingPoints flag is set when the Observable is built and cleared on every completion and
 * error path.
 */
package ch.quaberen.mobile.android.sdk.track.location;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.track.model.LocationRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Service to send tracking points
 */
public class TrackingPointService extends BaseService {

    /**
     * Set to true when sendAndUpdateTrackingPoints builds its Observable, before anything
     * subscribes. It is reset to false on success, on a repository or request error, and in
     * applyResponseHandling.
     */
    public boolean isSendingPoints = false;
    private final TrackRepository        trackRepository;
    private final TrackingPointServiceDefinition  trackingPointServiceDefinition;
    private final SDKConfiguration configuration;

    public TrackingPointService(ServiceWrapper serviceWrapper, TrackRepository trackRepository, SDKConfiguration configuration) {
        super(serviceWrapper);
        this.trackRepository = trackRepository;
        // Retrofit builds the implementation of the interface from the wrapper's shared Retrofit
        // instance, so the base URL and HTTP client come from there.
        this.trackingPointServiceDefinition = serviceWrapper.getRetrofit().create(TrackingPointServiceDefinition.class);
        this.configuration =  configuration;
    }

    /**
     * Sync all local not sent tracking points to backend
     *
     * @return Response of reporting points request
     */
    public synchronized Observable<Object> sendAndUpdateTrackingPoints() {
        // For an unregistered user no request is built, the flag stays untouched and subscribers
        // get the unauthorized error right away.
        if (isUserRegistered()) {
            isSendingPoints = true;
            // Observable.create defers the work to subscription time, and call.execute inside it
            // blocks whichever thread subscribes.
            return Observable
                    .create(emitter -> sendAndUpdateSynchronous(emitter))
                    .flatMap(result -> applyResponseHandling((Response) result));
        } else {
            return Observable.error(createUnauthorizedException());
        }
    }

    private synchronized void sendAndUpdateSynchronous(ObservableEmitter<? super Response<Void>> emitter) {
        try {
            List<TrackingPoint> localTrackingPoints = trackRepository.getNotSentLocalTrackingPoints();
            LocationRequest locationRequest = new LocationRequest();

            locationRequest.setTrackingPoint(localTrackingPoints);

            // Every point is posted under the track id of the first point. An empty list makes
            // next() throw NoSuchElementException, which the outer catch turns into onError.
            long trackId = localTrackingPoints.iterator().next().getTrackId();
            Call<Void> call = trackingPointServiceDefinition.addTrackingPoints(trackId, locationRequest);
            Response<Void> response = call.execute();

            // On a non-success status the points stay unsent and the response is still emitted, so
            // applyResponseHandling routes it to the HTTP error handling.
            if (response.isSuccessful()) {
                Logger.d("Tracking points successfully sent");
                for (TrackingPoint trackingPoint : localTrackingPoints) {
                    trackingPoint.setSent(true);
                    // A failed update stops the loop and errors the stream. Points already updated
                    // stay marked as sent, and the remaining points stay unsent in storage.
                    try {
                        trackRepository.update(trackingPoint);
                        Logger.d("Local tacking points successfully updated");
                    } catch (SQLException e) {
                        Logger.e(e, "Error updating local tracking points");
                        emitter.onError(e);
                        isSendingPoints = false;
                        return;
                    }
                }
            }
            emitter.onNext(response);
            emitter.onComplete();
            isSendingPoints = false;
        } catch (Exception e) {
            Logger.e(e);
            emitter.onError(e);
            isSendingPoints = false;
        }
    }

    @Override
    protected Observable applyResponseHandling(Response<Void> response) {
        isSendingPoints = false;
        if (response.isSuccessful() && response.body() == null) {
            return Observable.just(new Object());
        } else {
            return applyHTTPErrorHandling(response);
        }
    }

}
