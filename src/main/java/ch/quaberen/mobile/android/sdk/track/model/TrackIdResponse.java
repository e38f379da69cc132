/*
 * Wraps the track id returned by the backend; as a Long it is null when the response omits it.
 */
package ch.quaberen.mobile.android.sdk.track.model;

/**
 * Simple trackId response object
 */
public class TrackIdResponse {

    private Long trackId;

    public Long getTrackId() {
        return trackId;
    }

    public void setTrackId(Long trackId) {
        this.trackId = trackId;
    }
}
