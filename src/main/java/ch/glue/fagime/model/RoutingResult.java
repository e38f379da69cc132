/*
 * One journey alternative: an ordered list of segments, a switched count and price infos. Most
 * getters read the first or last segment directly, so they throw NoSuchElementException until a
 * segment has been added. getStart and getEnd skip leading or trailing walking segments to find
 * the vehicle legs. Routes and messages are rebuilt on each call by walking all segments.
 */
package ch.glue.fagime.model;

import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RoutingResult implements Serializable {

    private int switched;

    private LinkedList<Segment> segments;
    private ArrayList<PriceInfo> tickets = new ArrayList<>();

    public RoutingResult(int switched) {
        this.switched = switched;
        segments = new LinkedList<>();
    }

    /**
     * Measures from the first segment's departure to the last segment's arrival, so walking at
     * either end counts toward the duration.
     */
    public String getDuration() {
        return DateUtil.duration(getDeparture(), getArrival());
    }

    public String getDepartureString() {
        return DateUtil.format(getDeparture(), "HH:mm");
    }

    public String getArrivalString() {
        return DateUtil.format(getArrival(), "HH:mm");
    }

    /**
     * Builds a new list on each call. Walking routes are left out but transfer routes stay in.
     * Every segment's route must be non-null.
     */
    public List<Route> getRoutes() {
        List<Route> routes = new ArrayList<>();
        for (Segment segment : segments) {
            Route route = segment.getRoute();
            if (!route.isWalkRoute()) {
                routes.add(route);
            }
        }
        return routes;
    }

    public ArrayList<PriceInfo> getTickets() {
        return tickets;
    }

    public void setTickets(ArrayList<PriceInfo> tickets) {
        this.tickets = tickets;
    }

    /**
     * The HashSet collapses messages reported by several segments into one and loses their order.
     * Duplicates are detected through Message's equals.
     */
    public Set<Message> getMessages() {
        Set<Message> messages = new HashSet<>();
        for (Segment segment : segments) {
            messages.addAll(segment.getMessages());
        }
        return messages;
    }

    public boolean hasMessage() {
        for (Segment segment : segments) {
            if (segment.hasMessage()) {
                return true;
            }
        }
        return false;
    }

    public Segment getStart() {
        // If the first segment walks, scans from the front for the first non-walking one. For
        // example, walk, bus, walk gives bus. If every segment walks, the first segment is kept.
        Segment start = segments.getFirst();
        if (start.getRoute().isWalkRoute()) {
            for (Segment segment : segments) {
                if (!segment.getRoute().isWalkRoute()) {
                    start = segment;
                    break;
                }
            }
        }
        return start;
    }

    /**
     * Unlike getDeparture, this skips leading walking segments.
     */
    public Date getVehicleDeparture() {
        return getStart().getDeparture();
    }

    public Segment getEnd() {
        // Mirrors getStart from the back. For example, walk, bus, tram, walk gives tram. If every
        // segment walks, the last segment is kept.
        Segment end = segments.getLast();
        if (end.getRoute().isWalkRoute()) {
            for (int i = segments.size() - 1; i >= 0; i--) {
                if (!segments.get(i).getRoute().isWalkRoute()) {
                    end = segments.get(i);
                    break;
                }
            }
        }
        return end;
    }

    /**
     * Taken from the last segment even when it is a walk, unlike getEnd.
     */
    public String getRealArrivalString() {
        return segments.getLast().getRealArrivalString();
    }

    public Segment getFirst() {
        return segments.getFirst();
    }

    public Segment getLast() {
        return segments.getLast();
    }

    public int getSwitched() {
        return switched;
    }

    public void setSwitched(int switched) {
        this.switched = switched;
    }

    /**
     * Returns the live list, so changes made through it alter this result.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    public void setSegments(LinkedList<Segment> segments) {
        this.segments = segments;
    }

    public boolean addSegment(Segment segment) {
        return segments.add(segment);
    }

    /**
     * The departure rail comes from the first segment, even when that segment is a walk.
     */
    public String getFromRail() {
        return segments.getFirst().getFromRail();
    }

    public String getFromName() {
        return segments.getFirst().getFromName();
    }

    public QLocation getFrom() {
        return segments.getFirst().getFrom();
    }

    public String getToName() {
        return segments.getLast().getToName();
    }

    public QLocation getTo() {
        return segments.getLast().getTo();
    }

    public Date getDeparture() {
        return segments.getFirst().getDeparture();
    }

    public Date getArrival() {
        return segments.getLast().getArrival();
    }

    public Date getRealDeparture() {
        return segments.getFirst().getRealDeparture();
    }

    public Date getRealArrival() {
        return segments.getLast().getRealArrival();
    }

}
