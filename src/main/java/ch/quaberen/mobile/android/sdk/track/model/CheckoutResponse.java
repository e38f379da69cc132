/*
 * Backend reply to a checkout, holding the track id, a Message and the checkout time.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import java.util.Date;

/**
 * Simple Checkout Response Object
 */
public class CheckoutResponse {

    /**
     * All three fields are object types, so each one is null when the response does not supply it.
     */
    private Long trackId;
    private Message message;
    private Date checkoutTime;

    public Long getTrackId() {
        return trackId;
    }

    public void setTrackId(Long trackId) {
        this.trackId = trackId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Date getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }
}
