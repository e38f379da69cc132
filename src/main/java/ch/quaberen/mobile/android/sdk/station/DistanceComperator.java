/*
 * Orders stations nearest first by comparing their getDistanceFromHere values.
 */
package ch.quaberen.mobile.android.sdk.station;

import ch.quaberen.mobile.android.sdk.station.model.Station;

import java.util.Comparator;

/**
 * Orders stations by their distance to the current location
 */
public class DistanceComperator implements Comparator<Station> {

    @Override
    public int compare(Station o1, Station o2) {
        int distance1 = o1.getDistanceFromHere();
        int distance2 = o2.getDistanceFromHere();

        // Explicit comparisons avoid the overflow a subtraction could hit; for 300 versus 120 this
        // returns 1, placing 120 first, and an unset -1 sorts ahead of both.
        if (distance1 > distance2) {
            return 1;
        } else if (distance1 < distance2) {
            return -1;
        }

        return 0;
    }
}
