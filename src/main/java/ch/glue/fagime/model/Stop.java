package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;

/**
 * A stopping point (platform or pole) of a station, or a stop of a trip. The kid identifies the
 * stopping point; the bearing is the heading of the vehicles leaving it, in degrees.
 */
public class Stop implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    private String kid;
    private double bearing;
    private LatLng latLng;
    private String stationName;

    public Stop() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected Stop(Parcel in) {
        kid = in.readString();
        bearing = in.readDouble();
        latLng = in.readParcelable(LatLng.class.getClassLoader());
        stationName = in.readString();
    }

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kid);
        dest.writeDouble(bearing);
        dest.writeParcelable(latLng, flags);
        dest.writeString(stationName);
    }
}
