/*
 * Checkout input from the SDK caller: the end station Didok value and its change state, both
 * nullable, with a toString for logging.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

/**
 * Simple Model for a CheckoutRequest.
 */
public class CheckoutRequest {

    /**
     * An Integer, so it may be null, unlike the int start station in CheckinRequest.
     */
    private Integer endStationDidok;
    private StationChangeState endStationChangeState;

    public StationChangeState getEndStationChangeState() {
        return endStationChangeState;
    }

    public void setEndStationChangeState(StationChangeState changeState) {
        this.endStationChangeState = changeState;
    }

    public Integer getEndStationDidok() {
        return endStationDidok;
    }

    public void setEndStationDidok(Integer endStationDidok) {
        this.endStationDidok = endStationDidok;
    }

    @Override
    public String toString() {
        // name() is only called when the change state is not null, so a missing state prints
        // "null" instead of throwing a NullPointerException.
        return "CheckoutRequest{" +
                "endStationDidok=" + endStationDidok +
                ", endStationChangeState=" + (endStationChangeState != null ? endStationChangeState.name() : null) +
                '}';
    }
}
