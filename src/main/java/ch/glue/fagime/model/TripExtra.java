package ch.glue.fagime.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a trip extra request: the departures of a course and the trip of the first one.
 */
public class TripExtra {

    private Trip trip;
    private List<Departure> departures = new ArrayList<>();

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public List<Departure> getDepartures() {
        return departures;
    }

    public void setDepartures(List<Departure> departures) {
        this.departures = departures;
    }
}
