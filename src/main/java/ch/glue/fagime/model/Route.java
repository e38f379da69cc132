/*
 * One route of a journey: route id, name, vehicle id and three packed ARGB colors. The names
 * "changeStop" and "changeStation" mark transfers, and vehicle id Vehicle.WALK marks walking.
 * Parcelable round-trips all six fields in a fixed order.
 */
package ch.glue.fagime.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Route implements Serializable, Parcelable {

    private String routeId;
    private String name;
    private int fColor;
    private int bColor;
    private int borderColor;
    private int vehicleId;

    public Route() {
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    /**
     * Reads the six fields in the same order writeToParcel writes them.
     */
    protected Route(Parcel in) {
        this.routeId = in.readString();
        this.name = in.readString();
        this.fColor = in.readInt();
        this.bColor = in.readInt();
        this.borderColor = in.readInt();
        this.vehicleId = in.readInt();
    }

    /**
     * The vehicle id Vehicle.WALK is treated as walking. RoutingResult skips such legs when
     * listing routes and picking the start or end segment.
     */
    public boolean isWalkRoute() {
        return vehicleId == Vehicle.WALK;
    }

    /**
     * True for either transfer marker name. The match is exact and case-sensitive, and a null name
     * gives false.
     */
    public boolean isSwitchRoute() {
        return isChangeStop() || isChangeStation();
    }

    public boolean isChangeStop() {
        return "changeStop".equals(name);
    }

    public boolean isChangeStation() {
        return "changeStation".equals(name);
    }


    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getFColor() {
        return fColor;
    }

    public void setFColor(int fColor) {
        this.fColor = fColor;
    }

    public int getBColor() {
        return bColor;
    }

    public void setBColor(int bColor) {
        this.bColor = bColor;
    }

    /**
     * Keeps the RGB of bColor and replaces its alpha with 160 of 255, about 63% opaque. For
     * example, 0xFF336699 becomes 0xA0336699.
     */
    public int getBColorAlpha() {
        return Color.argb(160, Color.red(bColor), Color.green(bColor), Color.blue(bColor));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    // ------------------------------------------------------------------------
    // Parcelable
    // ------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor.
        dest.writeString(this.routeId);
        dest.writeString(this.name);
        dest.writeInt(this.fColor);
        dest.writeInt(this.bColor);
        dest.writeInt(this.borderColor);
        dest.writeInt(this.vehicleId);
    }

    @Override
    public String toString() {
        return "Route{" +
                " routeId='" + routeId + '\'' +
                ", name='" + name +
                "', fColor=" + fColor +
                ", bColor=" +bColor +
                ", borderColor=" +borderColor +
                ", vehicleId=" + vehicleId +
                " }";
    }

}
