/*
 * Holds the ordered sub-segments of one journey leg and keeps a second list of those that were
 * active when added. The leg's start (location, name, rail, planned and real departure) comes from
 * the first active sub-segment. Its end (location, name, rail, planned and real arrival) comes
 * from the last active one. So add() must have stored at least one active sub-segment before any
 * of those getters run, because LinkedList.getFirst/getLast throw NoSuchElementException on an
 * empty list. Attributes and messages are collected alongside and are not tied to particular
 * sub-segments.
 */
package ch.glue.fagime.model;

import ch.glue.fagime.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Segment implements Serializable {

    private List<Attribute> attributes = new ArrayList<>();
    private Set<Message> messages = new HashSet<>();
    private LinkedList<SubSegment> subsegments = new LinkedList<>();
    /**
     * Filled only by add(); setSubSegments replaces the full list but leaves this one as it is.
     */
    private LinkedList<SubSegment> activeSubsegments = new LinkedList<>();
    private String headSign;
    private Route route;

    /**
     * The active flag is read once, here, so changing a sub-segment's flag afterwards does not
     * move it into or out of the active list. The return value is that of LinkedList.add on the
     * full list.
     */
    public boolean add(SubSegment subSegment) {
        if (subSegment.isActive())
            activeSubsegments.add(subSegment);
        return subsegments.add(subSegment);
    }

    public boolean hasMessage() {
        return !messages.isEmpty();
    }

    public int getActiveCount() {
        return activeSubsegments.size();
    }

    /**
     * Compares by identity (==), not equals, so only the very instance stored last matches. Throws
     * NoSuchElementException when nothing was added.
     */
    public boolean isLast(SubSegment ss) {
        return ss == getLast();
    }

    /**
     * Identity check against the head of the active list; an equal but different SubSegment
     * instance gives false.
     */
    public boolean isFirstActive(SubSegment ss) {
        return ss == getFirstActive();
    }

    public boolean isLastActive(SubSegment ss) {
        return ss == getLastActive();
    }

    /**
     * Formats with DateUtil as hours and minutes, e.g. a 14:05 departure gives "14:05". Returns ""
     * only when the date is null; an empty active list still throws inside getDeparture().
     */
    public String getDepartureString() {
        if (getDeparture() != null)
            return DateUtil.format(getDeparture(), "HH:mm");
        return "";
    }

    /**
     * SubSegment.getRealDeparture falls back to the planned time, so without real-time data this
     * string equals getDepartureString().
     */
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

    public SubSegment getFirst() {
        return subsegments.getFirst();
    }

    public SubSegment getLast() {
        return subsegments.getLast();
    }

    public SubSegment getFirstActive() {
        return activeSubsegments.getFirst();
    }

    public SubSegment getLastActive() {
        return activeSubsegments.getLast();
    }


    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getHeadSign() {
        return headSign;
    }

    public void setHeadSign(String headSign) {
        this.headSign = headSign;
    }

    /**
     * The departure rail is taken from the first active sub-segment and the arrival rail
     * (getToRail) from the last one.
     */
    public String getFromRail() {
        return activeSubsegments.getFirst().getFromRail();
    }

    public String getToRail() {
        return activeSubsegments.getLast().getToRail();
    }

    public boolean addAttribute(Attribute attribute) {
        return attributes.add(attribute);
    }

    /**
     * Returns the live list, so changes made by callers change this segment.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    public boolean addMessage(Message message) {
        return messages.add(message);
    }

    public Set<Message> getMessages() {
        return messages;
    }

    public LinkedList<SubSegment> getSubSegments() {
        return subsegments;
    }

    public void setSubSegments(LinkedList<SubSegment> subsegments) {
        this.subsegments = subsegments;
    }

    public LinkedList<SubSegment> getActiveSubsegments() {
        return activeSubsegments;
    }

    public String getFromName() {
        return activeSubsegments.getFirst().getFrom().getName();
    }

    /**
     * With active sub-segments A→B and B→C, getFrom gives A and getTo gives C; inactive
     * sub-segments before or after them are ignored.
     */
    public QLocation getFrom() {
        return activeSubsegments.getFirst().getFrom();
    }

    public String getToName() {
        return activeSubsegments.getLast().getTo().getName();
    }

    public QLocation getTo() {
        return activeSubsegments.getLast().getTo();
    }

    public Date getDeparture() {
        return activeSubsegments.getFirst().getDeparture();
    }

    public Date getArrival() {
        return activeSubsegments.getLast().getArrival();
    }

    public Date getRealDeparture() {
        return activeSubsegments.getFirst().getRealDeparture();
    }

    public Date getRealArrival() {
        return activeSubsegments.getLast().getRealArrival();
    }

}
