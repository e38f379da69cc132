/*
 * Immutable event for a location update that carries the new Location, the Station sent with it,
 * and whether the fix came from a mock provider; all three are fixed at construction and only read
 * back.
 */
package ch.quaberen.mobile.android.sdk.eventbus;

import android.location.Location;

import ch.quaberen.mobile.android.sdk.station.model.Station;

/**
 * Sent when the current location has been updated.
 */
public class CurrentLocationDidChangeNotification {

    private final Station station;
    private final boolean isFromMockProvider;
    private final Location location;

    /**
     * Values are stored exactly as passed, with no null checks, so a receiver may get a null
     * station or location if the sender supplied one.
     */
    public CurrentLocationDidChangeNotification(Station station, Location location, boolean isFromMockProvider) {
        this.station = station;
        this.isFromMockProvider = isFromMockProvider;
        this.location = location;
    }

    public Station getStation() {
        return station;
    }

    public boolean isFromMockProvider() {
        return isFromMockProvider;
    }

    public Location getLocation() {
        return location;
    }

}
