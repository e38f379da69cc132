package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

/**
 * Card, device and application data of a SwissPassMobile client.
 */
class SwissPassMobileReplaceClient {

    /**
     * Uses the same JSON keys as SwissPassMobileDataCard, but "ausstellungsDatum" is read as a
     * long here and as an int there.
     */
    @SerializedName("ausweisId")
    protected String cardId;

    @SerializedName("ausstellungsDatum")
    protected long timestamp;

    @SerializedName("geraetename")
    protected String deviceName;

    @SerializedName("appname")
    protected String applicationName;

    /**
     * Returns the card id
     *
     * @return card id
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Returns the timestamp
     *
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns device name
     *
     * @return device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns application name
     *
     * @return application name
     */
    public String getApplicationName() {
        return applicationName;
    }

}
