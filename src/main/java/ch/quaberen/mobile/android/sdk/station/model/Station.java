/*
 * Serializable station value holding a numeric didok id, a name and a distance from the current
 * position.
 */
package ch.quaberen.mobile.android.sdk.station.model;

import java.io.Serializable;

/**
 * This class handles the station model
 */
public class Station implements Serializable {

    private int didok;
    private String name;
    /**
     * -1 marks a distance that was never set; getClosestStations drops stations whose looked-up
     * distance is negative.
     */
    private int distanceFromHere = -1;

    public int getDidok() {
        return didok;
    }

    public void setDidok(int didok) {
        this.didok = didok;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDistanceFromHere() {
        return distanceFromHere;
    }

    public void setDistanceFromHere(int distanceFromHere) {
        this.distanceFromHere = distanceFromHere;
    }
}
