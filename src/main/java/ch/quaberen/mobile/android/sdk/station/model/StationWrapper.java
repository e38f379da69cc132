package ch.quaberen.mobile.android.sdk.station.model;

import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;

import java.util.Comparator;

/**
 * A station of the database together with its distance in meters to a position. A distance of -1
 * means unknown, and the station may be null when nothing was found.
 */
public class StationWrapper {

    private final StationDAO station;
    private final int distance;

    public StationWrapper(StationDAO station, int distance) {
        this.station = station;
        this.distance = distance;
    }

    public StationDAO getStation() {
        return station;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Orders the nearest station first.
     */
    public static Comparator<StationWrapper> getComparatorByDistance() {
        return (first, second) -> Integer.compare(first.distance, second.distance);
    }
}
