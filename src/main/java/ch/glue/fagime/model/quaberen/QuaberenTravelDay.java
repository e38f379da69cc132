/*
 * Builds a Parcelable snapshot of one SDK travel day: the day, its summed and best prices, the
 * invoice state, and the day's tickets and journeys converted to QuaberenTicket and
 * QuaberenJourney. The SDK-based constructor copies scalar values and converts each list element.
 * writeToParcel and the private Parcel constructor then carry the snapshot, with nullable scalars
 * written as strings and the two lists written as typed lists through each element class's
 * CREATOR. Read order must match write order: day, sumPrice, bestPrice, invoiceState, tickets,
 * journeys.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.travelday.model.Journey;
import ch.quaberen.mobile.android.sdk.travelday.model.Ticket;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps {@link TravelDay} including {@link QuaberenTicket}s and {@link QuaberenJourney}s.
 */
public class QuaberenTravelDay implements Parcelable {

    /**
     * Mirrors the SDK invoice states; the constant names are stored in the Parcel and read back
     * with valueOf.
     */
    public enum InvoiceState {OPEN, ERRONEOUS, CHARGED}

    private Date day;
    private BigDecimal sumPrice;
    private BigDecimal bestPrice;
    private InvoiceState invoiceState;
    /**
     * Both lists start empty so the Parcel constructor has lists to fill; the SDK constructor may
     * replace tickets with null.
     */
    private List<QuaberenTicket> tickets = new ArrayList<>();
    private ArrayList<QuaberenJourney> journeys = new ArrayList<>();

    public QuaberenTravelDay() {
    }

    private QuaberenTravelDay(Parcel in) {
        // A null string marks a missing day; otherwise the string holds the epoch milliseconds
        // written by writeToParcel.
        String dateTimestampString = in.readString();
        day = dateTimestampString != null ? new Date(Long.valueOf(dateTimestampString)) : null;

        String sumPriceString = in.readString();
        sumPrice = sumPriceString != null ? new BigDecimal(sumPriceString) : null;
        String bestPriceString = in.readString();
        bestPrice = bestPriceString != null ? new BigDecimal(bestPriceString) : null;
        String invoiceStateString = in.readString();
        invoiceState = invoiceStateString != null ? InvoiceState.valueOf(invoiceStateString) : null;

        // Fills the list created by the field initializer, using QuaberenTicket.CREATOR for each
        // element.
        in.readTypedList(tickets, QuaberenTicket.CREATOR);

        in.readTypedList(journeys, QuaberenJourney.CREATOR);
    }

    public QuaberenTravelDay(@NonNull final TravelDay travelDay) {
        // The day and both prices are copied by value, as in QuaberenTicket.
        day = travelDay.getDay() != null ? new Date(travelDay.getDay().getTime()) : null;
        sumPrice = travelDay.getSumPrice() != null ? new BigDecimal(travelDay.getSumPrice().toPlainString()) : null;
        bestPrice = travelDay.getBestPrice() != null ? new BigDecimal(travelDay.getBestPrice().toPlainString()) : null;

        // A null state, or one without a case here, leaves invoiceState null.
        if (travelDay.getInvoiceState() != null) {
            switch (travelDay.getInvoiceState()) {
                case OPEN:
                    invoiceState = InvoiceState.OPEN;
                    break;
                case ERRONEOUS:
                    invoiceState = InvoiceState.ERRONEOUS;
                    break;
                case CHARGED:
                    invoiceState = InvoiceState.CHARGED;
                    break;
            }
        }
        final List<Ticket> ticketsInTravelday = travelDay.getTickets();
        if (ticketsInTravelday != null) {
            // Each SDK ticket is converted in order, so a source list of two tickets gives a list
            // of two QuaberenTicket copies.
            tickets = new ArrayList<>(ticketsInTravelday.size());
            for (final Ticket ticket : ticketsInTravelday) {
                tickets.add(new QuaberenTicket(ticket));
            }
        }
        else {
            // Without SDK tickets this field becomes null, whereas journeys below keep their empty
            // initial list when the SDK returns none.
            tickets = null;
        }

        final List<Journey> journeysInTravelday = travelDay.getJourneys();
        if (journeysInTravelday != null) {
            journeys = new ArrayList<>(journeysInTravelday.size());
            for (final Journey journey : journeysInTravelday) {
                journeys.add(new QuaberenJourney(journey));
            }
        }
    }

    public Date getDay() {
        return day;
    }

    public void setDay(final Date day) {
        this.day = day;
    }

    public BigDecimal getSumPrice() {
        return sumPrice;
    }

    public void setSumPrice(final BigDecimal sumPrice) {
        this.sumPrice = sumPrice;
    }

    public BigDecimal getBestPrice() {
        return bestPrice;
    }

    public void setBestPrice(final BigDecimal bestPrice) {
        this.bestPrice = bestPrice;
    }

    public InvoiceState getInvoiceState() {
        return invoiceState;
    }

    public void setInvoiceState(final InvoiceState invoiceState) {
        this.invoiceState = invoiceState;
    }

    public List<QuaberenTicket> getTickets() {
        return tickets;
    }

    public void setTickets(final List<QuaberenTicket> tickets) {
        this.tickets = tickets;
    }

    public ArrayList<QuaberenJourney> getJourneys() {
        return journeys;
    }

    public void setJourneys(final ArrayList<QuaberenJourney> journeys) {
        this.journeys = journeys;
    }

    /**
     * Writes in the order the Parcel constructor reads; nullable scalars become strings so that
     * null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(day != null ? Long.toString(day.getTime()) : null);

        parcel.writeString(sumPrice != null ? sumPrice.toPlainString() : null);
        parcel.writeString(bestPrice != null ? bestPrice.toPlainString() : null);
        parcel.writeString(invoiceState != null ? invoiceState.name() : null);

        // Each element is written through its own writeToParcel.
        parcel.writeTypedList(tickets);
        parcel.writeTypedList(journeys);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<QuaberenTravelDay> CREATOR = new Parcelable.Creator<QuaberenTravelDay>() {

        public QuaberenTravelDay createFromParcel(Parcel in) {
            return new QuaberenTravelDay(in);
        }

        public QuaberenTravelDay[] newArray(int size) {
            return new QuaberenTravelDay[size];
        }
    };
}
