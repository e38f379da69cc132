package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A bought ticket as the backend sends it: an HTML body to show, its codes and security image,
 * its validity in epoch milliseconds and, for a multi-ride card (MFK), its validations. An answer
 * with an error leaves only errorCode and errorMessage set.
 */
public class MobileTicket implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Null until the answer names it.
     */
    private Long uniqueId;
    private String ticketId;
    private String longCode;
    private String shortCode;
    private String novaBase64Image;
    private String novaImageType;
    private String title;
    private String body;
    private long validFrom;
    private long validUntil;
    private int width;
    private int height;
    /**
     * The key of the image that replaces ":image_placeholder:" in the body.
     */
    public String imageKey;
    private boolean mfkTicket;
    public List<TicketValidity> validities = new ArrayList<>();
    /**
     * Null until the answer names it.
     */
    private Integer maxValidities;
    private boolean noRenew;

    private String errorCode;
    private String errorMessage;

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * The product id of the ticket.
     */
    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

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

    public String getNovaBase64Image() {
        return novaBase64Image;
    }

    public void setNovaBase64Image(String novaBase64Image) {
        this.novaBase64Image = novaBase64Image;
    }

    public void setNovaImageType(String novaImageType) {
        this.novaImageType = novaImageType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getValidFrom() {
        return validFrom;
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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public boolean isMfkTicket() {
        return mfkTicket;
    }

    public void setMfkTicket(boolean mfkTicket) {
        this.mfkTicket = mfkTicket;
    }

    public List<TicketValidity> getValidities() {
        return validities;
    }

    public Integer getMaxValidities() {
        return maxValidities;
    }

    public void setMaxValidities(int maxValidities) {
        this.maxValidities = maxValidities;
    }

    public boolean isNoRenew() {
        return noRenew;
    }

    public void setNoRenew(boolean noRenew) {
        this.noRenew = noRenew;
    }

    /**
     * For a multi-ride card: true while one of its validations is valid now.
     */
    public boolean mfkIsValid() {
        if (validities != null) {
            for (TicketValidity validity : validities) {
                if (validity.isValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the ticket belongs to the active tickets rather than the archive. A plain ticket is
     * active until validUntil. A multi-ride card is active while a validation is valid, or while
     * validations are left and its own validUntil, if set, has not passed.
     */
    public boolean isActiveTicket() {
        long now = new Date().getTime();
        if (mfkTicket) {
            int used = validities != null ? validities.size() : 0;
            int max = maxValidities != null ? maxValidities : 0;
            return mfkIsValid() || (used < max && (validUntil == 0 || now <= validUntil));
        }
        return now <= validUntil;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
