/*
 * Request body sent to the backend on check-in. Beyond the check-in choices it carries app,
 * device, user, timestamp, verbund, barcode size and one tracking point. Its fare is a
 * fareReduction string and its change state an int, where CheckinRequest uses enums. It has plain
 * getters and setters only.
 */
package ch.quaberen.mobile.android.sdk.track.model;

import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CheckinRequestInternal {

    //region Ivars
    private Integer startStationDidok;
    /**
     * A primitive int, so it is always sent and is 0 when it is never set, unlike the nullable
     * startStationDidok above.
     */
    private int travellingClass;
    /**
     * A plain string takes the place of the Fare enum used in CheckinRequest.
     */
    private String fareReduction;
    /**
     * A primitive int that defaults to 0; its getter is placed at the end of the accessor region.
     */
    private int verbundId;
    private String appName;
    private String appVersion;
    private String deviceInfoDeviceModel;
    private String deviceInfoSystemName;
    private String deviceInfoSystemVersion;
    /**
     * How this Date appears in the JSON depends on the date format the Gson instance is configured
     * with.
     */
    private Date timestamp;
    /**
     * An Integer, so it can stay null; with Gson's default settings null fields are left out of
     * the JSON.
     */
    private Integer barcodeDimensionInPixels;
    /**
     * The JSON key is trackingPointGeoData regardless of the Java field name, and the
     * TrackingPoint is written as a nested object of its own fields.
     */
    @SerializedName("trackingPointGeoData")
    private TrackingPoint trackingPoint;
    private String userName;
    /**
     * Change state as an int; it is 0 when it is never set.
     */
    private int startStationChangeState;
    /**
     * Both surcharge flags are primitives and default to false.
     */
    private boolean boatSurcharge;
    private boolean nightSurcharge;
    //endregion

    //region Public accessors
    public boolean getBoatSurcharge() {
        return boatSurcharge;
    }

    public void setBoatSurcharge(boolean boatSurcharge) {
        this.boatSurcharge = boatSurcharge;
    }

    public boolean getNightSurcharge() {
        return nightSurcharge;
    }

    public void setNightSurcharge(boolean nightSurcharge) {
        this.nightSurcharge = nightSurcharge;
    }

    public int getTravellingClass() {
        return travellingClass;
    }

    public void setTravellingClass(int travellingClass) {
        this.travellingClass = travellingClass;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceInfoDeviceModel() {
        return deviceInfoDeviceModel;
    }

    public void setDeviceInfoDeviceModel(String deviceInfoDeviceModel) {
        this.deviceInfoDeviceModel = deviceInfoDeviceModel;
    }

    public String getDeviceInfoSystemName() {
        return deviceInfoSystemName;
    }

    public void setDeviceInfoSystemName(String deviceInfoSystemName) {
        this.deviceInfoSystemName = deviceInfoSystemName;
    }

    public String getDeviceInfoSystemVersion() {
        return deviceInfoSystemVersion;
    }

    public void setDeviceInfoSystemVersion(String deviceInfoSystemVersion) {
        this.deviceInfoSystemVersion = deviceInfoSystemVersion;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getStartStationDidok() {
        return startStationDidok;
    }

    public void setStartStationDidok(Integer startStationDidok) {
        this.startStationDidok = startStationDidok;
    }

    public int getStartStationChangeState() {
        return startStationChangeState;
    }

    public void setStartStationChangeState(int startStationChangeState) {
        this.startStationChangeState = startStationChangeState;
    }

    public String getFareReduction() {
        return fareReduction;
    }

    public void setFareReduction(String fareReduction) {
        this.fareReduction = fareReduction;
    }

    public TrackingPoint getTrackingPoint() {
        return trackingPoint;
    }

    public void setTrackingPoint(TrackingPoint trackingPoint) {
        this.trackingPoint = trackingPoint;
    }

    /**
     * Setter for verbundId; it stores the value unchanged.
     */
    public void setVerbundId(int verbundId) {
        this.verbundId = verbundId;
    }

    public Integer getBarcodeDimensionInPixels() {
        return barcodeDimensionInPixels;
    }

    public void setBarcodeDimensionInPixels(Integer barcodeDimensionInPixels) {
        this.barcodeDimensionInPixels = barcodeDimensionInPixels;
    }

    public int getVerbundId() {
        return verbundId;
    }
    //endregion

}
