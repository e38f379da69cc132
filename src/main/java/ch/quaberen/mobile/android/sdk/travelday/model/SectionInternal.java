package ch.quaberen.mobile.android.sdk.travelday.model;

import java.util.Date;

/**
 * One section of a journey as the server sends it: start and end station and the times.
 */
public class SectionInternal {

    private int startStationDidok;
    private String startStationName;
    private int endStationDidok;
    private String endStationName;
    private Date departureTime;
    private Date arrivalTime;

    public int getStartStationDidok() {
        return startStationDidok;
    }

    public String getStartStationName() {
        return startStationName;
    }

    public int getEndStationDidok() {
        return endStationDidok;
    }

    public String getEndStationName() {
        return endStationName;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }
}
