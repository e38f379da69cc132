/*
 * Wraps a LocationEvaluator so callers can start and stop its updates, read its latest point, and
 * run checkout or checkin point searches as RxJava Observables. Each search Observable calls the
 * evaluator with its emitter once per subscription, and the evaluator pushes the found
 * TrackingPoint through that emitter. If no item arrives within the profile's max search time in
 * seconds, the stream switches to an error carrying NO_TRACKING_POINT_FOUND. Start, stop and
 * latest-point calls do nothing or return null without an evaluator, but both search methods call
 * it directly and need it set.
 */
package ch.quaberen.mobile.android.sdk.gps.location.handler;

import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import io.reactivex.Observable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class TravelLocationHandler {

    private LocationEvaluator locationEvaluator;

    @Inject
    public TravelLocationHandler(LocationEvaluator locationEvaluator) {
        this.locationEvaluator = locationEvaluator;
    }

    public void requestLocationUpdates() {
        if (locationEvaluator != null) {
            locationEvaluator.registerEvaluator();
        }
    }

    public void stopLocationUpdates() {
        if (locationEvaluator != null) {
            locationEvaluator.unregisterEvaluator();
        }
    }

    public Observable<TrackingPoint> getCheckoutPoint() {
        // The timeout length is read from the profile when this Observable is built, not when it
        // is subscribed, so a later profile change only affects Observables built afterwards.
        return Observable.<TrackingPoint>create(emmitter -> locationEvaluator.retriveTrackingPointForCheckout(emmitter))
                .timeout(locationEvaluator.getLocationProfile().getMaxSearchTime(), TimeUnit.SECONDS
                        , Observable.error(new SDKException(new SDKError(SDKError.Code.NO_TRACKING_POINT_FOUND))));
    }

    public Observable<TrackingPoint> getCheckinPoint(Date from) {
        // The from date is passed through unchanged, so the evaluator decides which points count
        // for check-in.
        return Observable.<TrackingPoint>create(emmitter -> locationEvaluator.retriveTrackingPointForCheckin(emmitter,from))
                .timeout(locationEvaluator.getLocationProfile().getMaxSearchTime(), TimeUnit.SECONDS
                        , Observable.error(new SDKException(new SDKError(SDKError.Code.NO_TRACKING_POINT_FOUND))));
    }

    public TrackingPoint getLatestTp(){
        if(locationEvaluator!=null) {
            return locationEvaluator.getLatestTp();
        }
        return null;
    }
}
