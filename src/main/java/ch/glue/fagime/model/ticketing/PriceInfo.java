/*
 * Describes one ticket product: titles and texts, validity limits, flags for ticket kinds, a
 * minimum price, an optional web link, a list of options and a map from short ids to PriceTicket
 * prices. Values arrive through setters. The only derived reads are getTitleToShow, which falls
 * back to title, and isWebLink, which tests url.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * POJO for price info.
 * 
 */
public class PriceInfo implements Serializable {

    /**
     * Display title; stays null until it is set or until getTitleToShow first copies title into
     * it.
     */
    private String titleToShow;
    /**
     * Both collections start empty rather than null, but their setters store whatever they are
     * given, null included.
     */
    private List<PriceInfoOption> options = new ArrayList<>();
    /**
     * Keys are short ids and values are the price entries for them; declared as HashMap, which is
     * Serializable like the class itself.
     */
    private HashMap<String, PriceTicket> shortIdToPrice = new HashMap<>();

    /**
     * Stored instances read back through Java serialization only while this value matches the one
     * they were written with.
     */
    private static final long serialVersionUID = 4L;
    private String title;
    private String description;
    private String ticketClassName;
    private String mfkGroupTitle;
    /**
     * validUntilTime and maxDateTime are longs while minValidHourOfDay, minValidHours and
     * validDuration are ints; no method here converts between them or checks their ranges.
     */
    private long validUntilTime;
    private int minValidHourOfDay;
    private int minValidHours;
    private int validDuration;
    private long maxDateTime;
    private boolean showOnlyDays;
    private boolean mfkTicket;
    private String mfkDescr;
    /**
     * minPrice and minPriceFormatted are set separately, so the formatted text does not follow
     * changes to minPrice.
     */
    private int minPrice;
    private String minPriceFormatted;
    private String renewInfo;
    private boolean dvTicket;
    private boolean sparTicket;
    private String sparText;
    private String detailsText;
    private boolean timeFixed;
    private boolean userNeeded;
    private String url;

    /**
     * Caches on first read: with titleToShow null and title Zone 10, the first call stores and
     * returns Zone 10, and a later setTitle no longer changes it. If title is still null, nothing
     * is cached and the next call tries again.
     */
    public String getTitleToShow() {
        if (titleToShow == null)
            titleToShow = title;
        return titleToShow;
    }

    public void setTitleToShow(String titleToShow) {
        this.titleToShow = titleToShow;
    }

    public long getMaxDateTime() {
        return maxDateTime;
    }

    public void setMaxDateTime(long maxDateTime) {
        this.maxDateTime = maxDateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getValidDuration() {
        return validDuration;
    }

    public void setValidDuration(int validDuration) {
        this.validDuration = validDuration;
    }

    /**
     * Returns the live list, so edits by a caller change this object.
     */
    public List<PriceInfoOption> getOptions() {
        return options;
    }

    public void setOptions(List<PriceInfoOption> options) {
        this.options = options;
    }

    /**
     * Returns the live map; a lookup by an absent short id gives null.
     */
    public HashMap<String, PriceTicket> getShortIdToPrice() {
        return shortIdToPrice;
    }

    public void setShortIdToPrice(HashMap<String, PriceTicket> shortIdToPrice) {
        this.shortIdToPrice = shortIdToPrice;
    }

    public boolean isShowOnlyDays() {
        return showOnlyDays;
    }

    public void setShowOnlyDays(boolean showOnlyDays) {
        this.showOnlyDays = showOnlyDays;
    }

    public String getTicketClassName() {
        return ticketClassName;
    }

    public void setTicketClassName(String ticketClassName) {
        this.ticketClassName = ticketClassName;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    /**
     * Prints the fields directly, so titleToShow shows null until getTitleToShow has run, and
     * options and shortIdToPrice use their elements' own toString.
     */
    @Override
    public String toString() {
        return "PriceInfo{" +
            "title='" + title + '\'' +
            ", description='" + description + '\'' +
            ", ticketClassName='" + ticketClassName + '\'' +
            ", mfkGroupTitle='" + mfkGroupTitle + '\'' +
            ", validUntilTime=" + validUntilTime +
            ", minValidHourOfDay=" + minValidHourOfDay +
            ", minValidHours=" + minValidHours +
            ", validDuration=" + validDuration +
            ", maxDateTime=" + maxDateTime +
            ", showOnlyDays=" + showOnlyDays +
            ", mfkTicket=" + mfkTicket +
            ", mfkDescr='" + mfkDescr + '\'' +
            ", minPrice=" + minPrice +
            ", renewInfo='" + renewInfo + '\'' +
            ", dvTicket=" + dvTicket +
            ", sparTicket=" + sparTicket +
            ", sparText='" + sparText + '\'' +
            ", detailsText='" + detailsText + '\'' +
            ", timeFixed=" + timeFixed +
            ", userNeeded=" + userNeeded +
            ", url='" + url + '\'' +
            ", titleToShow='" + titleToShow + '\'' +
            ", options=" + options +
            ", shortIdToPrice=" + shortIdToPrice +
            '}';
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True only for a non-null, non-empty url: null and the empty string both give false, while a
     * single space gives true.
     */
    public boolean isWebLink() {
        return url != null && url.length() > 0;
    }

    public boolean isMfkTicket() {
        return mfkTicket;
    }

    public void setMfkTicket(boolean mfkTicket) {
        this.mfkTicket = mfkTicket;
    }

    public String getMfkDescr() {
        return mfkDescr;
    }

    public void setMfkDescr(String mfkDescr) {
        this.mfkDescr = mfkDescr;
    }

    public String getMfkGroupTitle() {
        return mfkGroupTitle;
    }

    public void setMfkGroupTitle(String mfkGroupTitle) {
        this.mfkGroupTitle = mfkGroupTitle;
    }

    public long getValidUntilTime() {
        return validUntilTime;
    }

    public void setValidUntilTime(long validUntilTime) {
        this.validUntilTime = validUntilTime;
    }

    public int getMinValidHourOfDay() {
        return minValidHourOfDay;
    }

    public void setMinValidHourOfDay(int minValidHourOfDay) {
        this.minValidHourOfDay = minValidHourOfDay;
    }

    public int getMinValidHours() {
        return minValidHours;
    }

    public void setMinValidHours(int minValidHours) {
        this.minValidHours = minValidHours;
    }

    public String getRenewInfo() {
        return renewInfo;
    }

    public void setRenewInfo(String renewInfo) {
        this.renewInfo = renewInfo;
    }

    public String getMinPriceFormatted() {
        return minPriceFormatted;
    }

    public void setMinPriceFormatted(String minPriceFormatted) {
        this.minPriceFormatted = minPriceFormatted;
    }

    public boolean isDvTicket() {
        return dvTicket;
    }

    public void setDvTicket(boolean dvTicket) {
        this.dvTicket = dvTicket;
    }

    public boolean isSparTicket() {
        return sparTicket;
    }

    public void setSparTicket(boolean sparTicket) {
        this.sparTicket = sparTicket;
    }

    public String getSparText() {
        return sparText;
    }

    public void setSparText(String sparText) {
        this.sparText = sparText;
    }

    public String getDetailsText() {
        return detailsText;
    }

    public void setDetailsText(String detailsText) {
        this.detailsText = detailsText;
    }

    public boolean isTimeFixed() {
        return timeFixed;
    }

    public void setTimeFixed(boolean fixedTime) {
        this.timeFixed = fixedTime;
    }

    public boolean isUserNeeded() {
        return userNeeded;
    }

    /**
     * Stores the argument into userNeeded whatever the parameter is called.
     */
    public void setUserNeeded(boolean needsFullProfile) {
        this.userNeeded = needsFullProfile;
    }
}
