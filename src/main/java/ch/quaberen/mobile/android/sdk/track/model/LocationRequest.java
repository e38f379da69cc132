package ch.quaberen.mobile.android.sdk.track.model;

import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import java.util.List;

/**
 * Body that posts a batch of tracking points of one track.
 */
public class LocationRequest {

    private List<TrackingPoint> trackingPoint;

    public void setTrackingPoint(List<TrackingPoint> trackingPoint) {
        this.trackingPoint = trackingPoint;
    }
}
