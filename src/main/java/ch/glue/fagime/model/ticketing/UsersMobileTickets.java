/*
 * Collects a user's mobile tickets as a list of all tickets, lists of active and old ones, a
 * single ticket, a string-to-string image map, and an error message and code. Every field is set
 * and read through plain accessors. Nothing here derives one list from another, so the active and
 * old lists hold whatever the caller set.
 */
package ch.glue.fagime.model.ticketing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Does not implement Serializable, unlike the other ticketing model classes.
 */
public class UsersMobileTickets {

    /**
     * The lists and the map start empty; the setters store what they are given, null included.
     */
    private List<MobileTicket> tickets = new ArrayList<>();
    private List<MobileTicket> activeTickets = new ArrayList<>();
    private List<MobileTicket> oldTickets = new ArrayList<>();
    private HashMap<String, String> images = new HashMap<>();
    /**
     * A separate single ticket that is neither taken from nor added to the lists.
     */
    private MobileTicket ticket;
    private String errorMessage;
    private String errorCode;

    public MobileTicket getTicket() {
        return ticket;
    }

    public void setTicket(MobileTicket ticket) {
        this.ticket = ticket;
    }

    public List<MobileTicket> getActiveTickets() {
        return activeTickets;
    }

    public void setActiveTickets(List<MobileTicket> activeTickets) {
        this.activeTickets = activeTickets;
    }

    public List<MobileTicket> getOldTickets() {
        return oldTickets;
    }

    public void setOldTickets(List<MobileTicket> oldTickets) {
        this.oldTickets = oldTickets;
    }

    public HashMap<String, String> getImages() {
        return images;
    }

    public void setImages(HashMap<String, String> images) {
        this.images = images;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<MobileTicket> getTickets() {
        return tickets;
    }

    public void setTickets(List<MobileTicket> tickets) {
        this.tickets = tickets;
    }
}
