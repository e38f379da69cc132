package ch.quaberen.mobile.android.sdk.travelday.model;

import java.util.Date;

/**
 * The server's current day, which anchors the travel day ranges.
 */
public class CurrentDayResponse {

    private Date day;

    public Date getDay() {
        return day;
    }
}
