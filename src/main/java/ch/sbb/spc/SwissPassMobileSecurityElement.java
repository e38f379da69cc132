/*
 * Holds one security element as read from and written to JSON through Gson: a token, its validity
 * as a UTC timestamp string, a barcode renewal interval, a photo, customer and card data, and a
 * local timestamp. getTokenValidity turns the stored string into a Date and never returns null.
 * copyOnlyMetadata builds a reduced copy without the token, customer, card or photo bytes, which
 * can then be saved as unencrypted metadata.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwissPassMobileSecurityElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileSecurityElement.class);

    @SerializedName("token")
    private String token;

    @SerializedName("tokenValidity")
    private String tokenValidity;

    @SerializedName("barcodeRenewalIntervalSeconds")
    private int barcodeRenewalIntervalSeconds;

    @SerializedName("photo")
    private SwissPassMobileImage photo;

    @SerializedName("customer")
    private SwissPassMobileData customer;

    @SerializedName("card")
    private SwissPassMobileDataCard card;

    private long timestamp;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns new Date(0), the epoch, when the string is null or empty or cannot be parsed, so the
     * result is never null and an absent validity reads as earlier than any real one.
     */
    public Date getTokenValidity() {
        if (!StringUtils.isEmpty(tokenValidity)) {
            try {
                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe; the quoted 'Z' is matched as a literal character, so an offset such
                // as "+01:00" fails to parse and falls through to the epoch.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(tokenValidity);
            } catch (ParseException e) {
                LOGGER.error("SwissPassMobile date parising failed message: " + e.getMessage() + ", cause: " + e.getCause());
            }
        }
        return new Date(0);
    }

    public void setTokenValidity(String tokenValidity) {
        this.tokenValidity = tokenValidity;
    }

    public int getBarcodeRenewalIntervalSeconds() {
        return barcodeRenewalIntervalSeconds;
    }

    public void setBarcodeRenewalIntervalSeconds(int barcodeRenewalIntervalSeconds) {
        this.barcodeRenewalIntervalSeconds = barcodeRenewalIntervalSeconds;
    }

    public SwissPassMobileImage getPhoto() {
        return photo;
    }

    public void setPhoto(SwissPassMobileImage photo) {
        this.photo = photo;
    }

    public SwissPassMobileData getCustomer() {
        return customer;
    }

    public void setCustomer(SwissPassMobileData customer) {
        this.customer = customer;
    }

    /**
     * Keeps only validity, renewal interval, timestamp and photo id, and leaves token, customer,
     * card and photo data null; the copy always gets a non-null photo, empty when this element has
     * none.
     */
    SwissPassMobileSecurityElement copyOnlyMetadata() {
        SwissPassMobileSecurityElement metadata = new SwissPassMobileSecurityElement();
        metadata.setTokenValidity(this.tokenValidity);
        metadata.setBarcodeRenewalIntervalSeconds(this.barcodeRenewalIntervalSeconds);
        metadata.setTimestamp(this.timestamp);

        SwissPassMobileImage photo = new SwissPassMobileImage();

        if (getPhoto() != null) {
            photo.setPhotoId(getPhoto().getPhotoId());
        }
        metadata.setPhoto(photo);

        return metadata;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public SwissPassMobileDataCard getCard() {
        return card;
    }

    public void setCard(SwissPassMobileDataCard card) {
        this.card = card;
    }

}
