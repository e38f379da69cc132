/*
 * Persists a ticket in the ORMLite table ControlTicket, with the same fields as ControlTicket but
 * fare stored as a plain string column. Each annotated field becomes a column named after the
 * field, and id is filled in by the database when a row is created. TrackDAO points at this class
 * through a non-null foreign field, so a track row carries only this ticket's id while the ticket
 * lives in its own row.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import ch.quaberen.mobile.android.sdk.utils.gson.JsonIgnore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ControlTicket")
public class ControlTicketInternal implements Serializable {

    private static final long serialVersionUID = -7348010747584634754L;

    @DatabaseField()
    private String ticketId;

    @DatabaseField()
    private String barcodeMimeType;

    @DatabaseField()
    private String barcodeBase64;

    /**
     * Generated key: while it is still 0 the row counts as not yet created, which is what lets
     * ORMLite's foreignAutoCreate insert the ticket when a TrackDAO is saved. After insertion
     * ORMLite writes the new key back into this field.
     */
    @JsonIgnore
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField()
    private String validFrom;
    @DatabaseField()
    private String validUntil;
    /**
     * Kept as free text, so any string is stored unchanged, including one that matches no Fare
     * constant.
     */
    @DatabaseField()
    private String fare;
    @DatabaseField()
    private Short travellingClass;
    /**
     * Defaults to an empty string, so a freshly built ticket stores an empty column rather than
     * null unless a setter passes null.
     */
    @DatabaseField()
    private String fqCode = "";
    @DatabaseField()
    private String validityArea = "";
    @DatabaseField()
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

    public String getFare() { return fare; }

    public void setFare(String fare) { this.fare = fare; }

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
