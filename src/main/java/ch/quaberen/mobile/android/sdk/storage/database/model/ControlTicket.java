/*
 * Holds a ticket's identity, barcode payload, validity window, fare, class and descriptive texts
 * as a plain Serializable object with no database annotations. It mirrors the persisted
 * ControlTicketInternal field for field, except that fare is typed as the Fare enum instead of a
 * string. Fields are only read and written through getters and setters, and nothing is validated
 * or converted here.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;

import java.io.Serializable;

public class ControlTicket implements Serializable {

    private static final long serialVersionUID = -7348010747584634754L;

    private String ticketId;

    private String barcodeMimeType;

    private String barcodeBase64;

    private int id;

    private String validFrom;
    private String validUntil;
    private Fare fare;
    private Short travellingClass;
    /**
     * fqCode, validityArea and articleName start as empty strings, so they are non-null unless a
     * caller sets null. The other references start null, and id starts at 0.
     */
    private String fqCode = "";
    private String validityArea = "";
    private String articleName = "";

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getBarcodeMimeType() {
        return barcodeMimeType;
    }

    public void setBarcodeMimeType(String barcodeMimeType) {
        this.barcodeMimeType = barcodeMimeType;
    }

    /**
     * Returns the barcode text exactly as set. Nothing here decodes it or checks it against
     * barcodeMimeType.
     */
    public String getBarcodeBase64() {
        return barcodeBase64;
    }

    public void setBarcodeBase64(String barcodeBase64) {
        this.barcodeBase64 = barcodeBase64;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public Fare getFare() { return fare; }

    public void setFare(Fare fare) { this.fare = fare; }

    public Short getTravellingClass() { return travellingClass; }

    public void setTravellingClass(Short travellingClass) { this.travellingClass = travellingClass; }

    public String getFqCode() {
        return fqCode;
    }

    public void setFqCode(String fqCode) {
        this.fqCode = fqCode;
    }

    public String getArticleName() {
        return articleName;
    }

    public void setArticleName(String articleName) {
        this.articleName = articleName;
    }

    public String getValidityArea() {
        return validityArea;
    }

    public void setValidityArea(String validityArea) {
        this.validityArea = validityArea;
    }

    /**
     * Leaves out ticketId, the barcode fields and id, so logging a ticket does not print the
     * barcode payload. Null values print as "null".
     */
    @Override
    public String toString() {
        return "ControlTicket{" +
                "validFrom='" + validFrom + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", fare='" + fare + '\'' +
                ", travellingClass=" + travellingClass +
                ", fqCode='" + fqCode + '\'' +
                ", validityArea='" + validityArea + '\'' +
                ", articleName='" + articleName + '\'' +
                '}';
    }
}
