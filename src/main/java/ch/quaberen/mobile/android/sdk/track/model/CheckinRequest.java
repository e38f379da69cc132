/*
 * Check-in input from the SDK caller: the fare, the travelling class, the startStationDidok, the
 * start station change state, and the boat and night surcharge flags, with plain getters, setters
 * and a toString that lists every field.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

/**
 * Simple Checkin Request object to check in a user
 */
public class CheckinRequest {

    /**
     * Stays null until it is set; toString then prints "null" for it.
     */
    private Fare fare;
    /**
     * A primitive int, so it reads 0 when it is never set.
     */
    private int travellingClass;
    /**
     * Unlike the Integer in CheckinRequestInternal, this int cannot be null; an unset value reads
     * 0.
     */
    private int startStationDidok;
    /**
     * Kept as the enum here, while CheckinRequestInternal carries the change state as an int.
     */
    private StationChangeState startStationChangeState;
    /**
     * Both surcharge flags are primitives and default to false, so a request without them is sent
     * without surcharges.
     */
    private boolean boatSurcharge;
    private boolean nightSurcharge;


    public boolean getBoatSurcharge() {
        return boatSurcharge;
    }

    public void setBoatSurcharge(boolean boatSurcharge) {
        this.boatSurcharge = boatSurcharge;
    }

    public boolean getNightSurcharge() {
        return nightSurcharge;
    }

    public void setNightSurcharge(boolean nightSurcharge) {
        this.nightSurcharge = nightSurcharge;
    }

    public StationChangeState getStartStationChangeState() {
        return startStationChangeState;
    }

    public void setStartStationChangeState(StationChangeState changeState) {
        this.startStationChangeState = changeState;
    }

    public Fare getFare() {
        return fare;
    }

    public void setFare(Fare fare) {
        this.fare = fare;
    }

    public int getTravellingClass() {
        return travellingClass;
    }

    public void setTravellingClass(int travellingClass) {
        this.travellingClass = travellingClass;
    }

    public int getStartStationDidok() {
        return startStationDidok;
    }

    public void setStartStationDidok(int startStationDidok) {
        this.startStationDidok = startStationDidok;
    }

    @Override
    public String toString() {
        // Enum fields are printed through their toString and null fields as "null", whereas
        // CheckoutRequest prints name() for its enum.
        return "CheckinRequest{" +
                "fare=" + fare +
                ", travellingClass=" + travellingClass +
                ", startStationDidok=" + startStationDidok +
                ", startStationChangeState=" + startStationChangeState +
                ", boatSurcharge=" + boatSurcharge +
                ", nightSurcharge=" + nightSurcharge +
                '}';
    }
}
