/*
 * Mutable holder for one leg of a Journey: its start and end Station with a departure and an
 * arrival Date. Fields start null, and the setters keep the given references rather than copies.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.station.model.Station;

import java.util.Date;

/**
 * One section of a journey: start and end station with departure and arrival time.
 */
public class Section {

    private Station startStation;
    private Station endStation;
    /**
     * The two times are never compared here, so nothing enforces that arrival comes after
     * departure.
     */
    private Date departureTime;
    private Date arrivalTime;

    public Station getStartStation() {
        return startStation;
    }

    public void setStartStation(Station startStation) {
        this.startStation = startStation;
    }

    public Station getEndStation() {
        return endStation;
    }

    public void setEndStation(Station endStation) {
        this.endStation = endStation;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }
}
