/*
 * Serializable, Gson-mapped description of one ticket: its detail text, fare, price, travelling
 * class, validity window, title and Verbund id.
 */
package ch.quaberen.mobile.android.sdk.travelday.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Ticket implements Serializable {

    /**
     * Gson reads and writes this field under the JSON key "detail"; every other field uses its own
     * Java field name as its key.
     */
    @SerializedName("detail")
    private String ticketDetails;
    private Fare fare;
    /**
     * BigDecimal keeps the price exact, with no binary floating-point rounding.
     */
    private BigDecimal price;
    /**
     * A boxed Integer lets a missing class stay null, whereas the primitive verbundId below falls
     * back to 0 when it is never set.
     */
    private Integer travellingClass;
    /**
     * The validity dates are shared by reference with whoever passed them in.
     */
    private Date validFrom;
    private Date validUntil;
    private String ticketTitle;
    private int verbundId;

    public String getTicketDetails() {
        return ticketDetails;
    }

    public void setTicketDetails(String ticketDetails) {
        this.ticketDetails = ticketDetails;
    }

    public Fare getFare() {
        return fare;
    }

    public void setFare(Fare fare) {
        this.fare = fare;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getTravellingClass() {
        return travellingClass;
    }

    public void setTravellingClass(Integer travellingClass) {
        this.travellingClass = travellingClass;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getTicketTitle() {
        return ticketTitle;
    }

    public void setTicketTitle(String ticketTitle) {
        this.ticketTitle = ticketTitle;
    }

    public int getVerbundId() {
        return verbundId;
    }

    public void setVerbundId(int verbundId) {
        this.verbundId = verbundId;
    }
}
