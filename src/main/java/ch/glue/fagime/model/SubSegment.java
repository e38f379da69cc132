/*
 * One stretch of a trip between two locations, with planned and real departure and arrival, rails,
 * a points string and an active flag. The real-time getters fall back to the planned times. The
 * string getters format a time as hours and minutes, or return "" when it is null.
 */
package ch.glue.fagime.model;

import ch.glue.fagime.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class SubSegment implements Serializable {

    private QLocation from;
    private QLocation to;
    private Date departure;
    private Date arrival;
    private Date realDeparture;
    private Date realArrival;
    private String fromRail;
    private String toRail;
    /**
     * Stored and returned as the same string; nothing in this class reads or parses it.
     */
    private String points;
    /**
     * Segment.add reads this flag once, at insertion, to decide whether the sub-segment joins the
     * active list.
     */
    private boolean active;

    /**
     * E.g. a departure at 08:07 formats as "08:07"; a null departure gives "".
     */
    public String getDepartureString() {
        if (getDeparture() != null)
            return DateUtil.format(getDeparture(), "HH:mm");
        return "";
    }

    public String getRealDepartureString() {
        if (getRealDeparture() != null)
            return DateUtil.format(getRealDeparture(), "HH:mm");
        return "";
    }

    public String getArrivalString() {
        if (getArrival() != null)
            return DateUtil.format(getArrival(), "HH:mm");
        return "";
    }

    public String getRealArrivalString() {
        if (getRealArrival() != null)
            return DateUtil.format(getRealArrival(), "HH:mm");
        return "";
    }

    public QLocation getFrom() {
        return from;
    }

    public void setFrom(QLocation from) {
        this.from = from;
    }

    /**
     * Throws NullPointerException if from has not been set; getToName behaves the same way for to.
     */
    public String getFromName() {
        return from.getName();
    }

    public QLocation getTo() {
        return to;
    }

    public void setTo(QLocation to) {
        this.to = to;
    }

    public String getToName() {
        return to.getName();
    }

    public Date getDeparture() {
        return departure;
    }

    public void setDeparture(Date departure) {
        this.departure = departure;
    }

    public Date getArrival() {
        return arrival;
    }

    public void setArrival(Date arrival) {
        this.arrival = arrival;
    }

    public Date getRealDeparture() {
        // With no real-time departure, the planned one is returned, and it is null only if both
        // are null. So getRealDepartureString shows the planned time when real data is missing.
        return realDeparture == null ? departure : realDeparture;
    }

    public void setRealDeparture(Date realDeparture) {
        this.realDeparture = realDeparture;
    }

    public Date getRealArrival() {
        // Same fallback for arrival: realArrival if it is set, otherwise the planned arrival.
        return realArrival == null ? arrival : realArrival;
    }

    public void setRealArrival(Date realArrival) {
        this.realArrival = realArrival;
    }

    public String getFromRail() {
        return fromRail;
    }

    public void setFromRail(String fromRail) {
        this.fromRail = fromRail;
    }

    public String getToRail() {
        return toRail;
    }

    public void setToRail(String toRail) {
        this.toRail = toRail;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
