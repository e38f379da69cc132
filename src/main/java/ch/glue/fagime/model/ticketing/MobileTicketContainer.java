/*
 * Holds the answer to a ticket list request: the tickets on success, or an error code and message
 * when it fails, filled through plain setters.
 */
package ch.glue.fagime.model.ticketing;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets of a ticket list answer, or its error code and message.
 */
public class MobileTicketContainer {

    /**
     * Starts as an empty list, so getTickets returns a list until setTickets stores another value
     * as given.
     */
    private List<MobileTicket> tickets = new ArrayList<>();
    private String errorCode;
    private String errorMessage;

    public List<MobileTicket> getTickets() {
        return tickets;
    }

    public void setTickets(List<MobileTicket> tickets) {
        this.tickets = tickets;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
