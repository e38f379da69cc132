package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.Date;

/**
 * One validation of a multi-ride card ticket: its codes, its security image and the time span, in
 * epoch milliseconds, in which it is valid.
 */
public class TicketValidity implements Serializable {

    private static final long serialVersionUID = 0L;

    private String longCode;
    private String shortCode;
    private long validFrom;
    private long validUntil;
    private String novaBase64Image;
    private String novaImageType;

    public String getLongCode() {
        return longCode;
    }

    public void setLongCode(String longCode) {
        this.longCode = longCode;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public String getNovaBase64Image() {
        return novaBase64Image;
    }

    public void setNovaBase64Image(String novaBase64Image) {
        this.novaBase64Image = novaBase64Image;
    }

    public void setNovaImageType(String novaImageType) {
        this.novaImageType = novaImageType;
    }

    /**
     * True from validFrom up to and including validUntil.
     */
    public boolean isValid() {
        long now = new Date().getTime();
        return validFrom <= now && now <= validUntil;
    }
}
