/*
 * Mutable holder for one travel day: the date, a summed price and a best price, the invoice state,
 * and lists of tickets and journeys.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.InvoiceState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TravelDayInternal {
    private Date day;
    /**
     * Both prices are plain stored values; this class never computes them from the tickets or
     * journeys and never checks them against those lists.
     */
    private BigDecimal sumPrice;
    private BigDecimal bestPrice;
    private InvoiceState invoiceState;

    /**
     * The lists start empty. Their getters return the live lists and their setters keep the
     * caller's reference without copying it, so outside changes show up here and null is accepted.
     */
    private List<Ticket> tickets = new ArrayList<>();
    private List<JourneyInternal> journeys = new ArrayList<>();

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

    public List<JourneyInternal> getJourneys() {
        return journeys;
    }

    public void setJourneys(List<JourneyInternal> journeys) {
        this.journeys = journeys;
    }
}
