/*
 * Mutable holder for one travel day: its Journey and Ticket lists, two prices and an InvoiceState.
 * Each field starts null, and each setter keeps the reference it is given, lists and Date
 * included.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.InvoiceState;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * One travel day: its journeys and tickets, the summed and the best price, and the invoice state.
 */
public class TravelDay {

    /**
     * Holds a full Date, time of day included; nothing in this class truncates it to the start of
     * the day.
     */
    private Date day;
    /**
     * sumPrice and bestPrice are BigDecimal, so amounts keep their exact decimal digits. This
     * class neither computes nor compares them; whoever sets them must keep the two consistent.
     */
    private BigDecimal sumPrice;
    private BigDecimal bestPrice;
    private InvoiceState invoiceState;
    private List<Ticket> tickets;
    private List<Journey> journeys;

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public BigDecimal getSumPrice() {
        return sumPrice;
    }

    public void setSumPrice(BigDecimal sumPrice) {
        this.sumPrice = sumPrice;
    }

    public BigDecimal getBestPrice() {
        return bestPrice;
    }

    public void setBestPrice(BigDecimal bestPrice) {
        this.bestPrice = bestPrice;
    }

    public InvoiceState getInvoiceState() {
        return invoiceState;
    }

    public void setInvoiceState(InvoiceState invoiceState) {
        this.invoiceState = invoiceState;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }

    public List<Journey> getJourneys() {
        return journeys;
    }

    public void setJourneys(List<Journey> journeys) {
        this.journeys = journeys;
    }
}
