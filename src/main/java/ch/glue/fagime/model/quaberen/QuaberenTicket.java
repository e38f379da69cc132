/*
 * Holds one ticket from the SDK travel day model as a Parcelable value: fare type, price, validity
 * window, class, title and details. The SDK-based constructor copies each field, mapping the SDK
 * fare onto the local Fare enum and making new BigDecimal and Date instances. writeToParcel and
 * the private Parcel constructor then carry it across process boundaries. Nullable values (fare,
 * price, class and both dates) are written as strings so that null can pass through a Parcel, and
 * they are parsed back in the same order.
 */
package ch.glue.fagime.model.quaberen;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.quaberen.mobile.android.sdk.travelday.model.Ticket;

import java.math.BigDecimal;
import java.util.Date;

public class QuaberenTicket implements Parcelable {

    /**
     * Local copy of the SDK fare values; its constant names are also what writeToParcel stores and
     * Fare.valueOf reads back.
     */
    public enum Fare {REDUCED, FULL}

    private String ticketDetails;
    private Fare fare;
    private BigDecimal price;
    private int verbundId;
    /**
     * Boxed so that an absent class can be null, unlike verbundId.
     */
    private Integer travellingClass;
    private Date validFrom;
    private Date validUntil;
    private String ticketTitle;

    public String getTicketDetails() {
        return ticketDetails;
    }

    public void setTicketDetails(final String ticketDetails) {
        this.ticketDetails = ticketDetails;
    }

    public Fare getFare() {
        return fare;
    }

    public void setFare(final Fare fare) {
        this.fare = fare;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(final BigDecimal price) {
        this.price = price;
    }

    public int getVerbundId() {
        return verbundId;
    }

    public void setVerbundId(final int verbundId) {
        this.verbundId = verbundId;
    }

    public Integer getTravellingClass() {
        return travellingClass;
    }

    public void setTravellingClass(final Integer travellingClass) {
        this.travellingClass = travellingClass;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(final Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(final Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getTicketTitle() {
        return ticketTitle;
    }

    public void setTicketTitle(final String ticketTitle) {
        this.ticketTitle = ticketTitle;
    }

    public QuaberenTicket() {
    }

    public QuaberenTicket(@NonNull final Ticket ticket) {
        ticketDetails = ticket.getTicketDetails();
        // An SDK fare of null, or a value without a case below, leaves fare null.
        if (ticket.getFare() != null) {
            switch (ticket.getFare()) {
                case REDUCED:
                    fare = Fare.REDUCED;
                    break;
                case FULL:
                    fare = Fare.FULL;
                    break;
            }
        }
        // Rebuilding the price from its plain string gives a separate BigDecimal with the same
        // value and scale, so 12.50 stays 12.50.
        price = ticket.getPrice() != null ? new BigDecimal(ticket.getPrice().toPlainString()) : null;
        verbundId = ticket.getVerbundId();
        travellingClass = ticket.getTravellingClass();
        // Each date is a new Date built from the millisecond time, so changing the SDK dates later
        // does not change this ticket.
        validFrom = ticket.getValidFrom() != null ? new Date(ticket.getValidFrom().getTime()) : null;
        validUntil = ticket.getValidUntil() != null ? new Date(ticket.getValidUntil().getTime()) : null;
        ticketTitle = ticket.getTicketTitle();
    }

    @Override
    public String toString() {
        return "QuaberenTicket{" + "ticketDetails='" + ticketDetails + '\'' + ", fare=" + fare + ", price=" + price + ", verbundId=" + verbundId
                + ", travellingClass=" + travellingClass + ", validFrom=" + validFrom + ", validUntil=" + validUntil + ", ticketTitle='" + ticketTitle + '\'' + '}';
    }

    /**
     * Must read fields in the same order and encoding as writeToParcel. A null string means the
     * value was absent; otherwise it is parsed back, so "1000" in a date slot becomes a Date at
     * millisecond 1000.
     */
    private QuaberenTicket(Parcel in) {
        ticketDetails = in.readString();

        String fareString = in.readString();
        fare = fareString != null ? Fare.valueOf(fareString) : null;
        String priceString = in.readString();
        price = priceString != null ? new BigDecimal(priceString) : null;
        verbundId = in.readInt();

        String travellingClassString = in.readString();
        travellingClass = travellingClassString != null ? Integer.valueOf(travellingClassString) : null;
        String dateTimestampString = in.readString();
        validFrom = dateTimestampString != null ? new Date(Long.valueOf(dateTimestampString)) : null;
        dateTimestampString = in.readString();
        validUntil = dateTimestampString != null ? new Date(Long.valueOf(dateTimestampString)) : null;
        ticketTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ticketDetails);

        parcel.writeString(fare != null ? fare.name() : null);
        // toPlainString avoids exponent notation, so 1E+2 is written as "100" and parses back to
        // an equal value.
        parcel.writeString(price != null ? price.toPlainString() : null);
        // verbundId is a primitive and is written as a plain int, with no null marker.
        parcel.writeInt(verbundId);

        parcel.writeString(travellingClass != null ? Integer.toString(travellingClass) : null);
        parcel.writeString(validFrom != null ? Long.toString(validFrom.getTime()) : null);
        parcel.writeString(validUntil != null ? Long.toString(validUntil.getTime()) : null);
        parcel.writeString(ticketTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android, and by QuaberenTravelDay's typed list reads, to rebuild tickets from a
     * Parcel.
     */
    public static final Parcelable.Creator<QuaberenTicket> CREATOR = new Parcelable.Creator<QuaberenTicket>() {

        public QuaberenTicket createFromParcel(Parcel in) {
            return new QuaberenTicket(in);
        }

        public QuaberenTicket[] newArray(int size) {
            return new QuaberenTicket[size];
        }
    };
}
