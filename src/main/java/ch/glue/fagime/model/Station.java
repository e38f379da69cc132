/*
 * A QLocation extended with a vehicle id, used as a favourite whose icon is chosen from that id.
 * It is parcelled as the superclass fields followed by the id.
 */
package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class Station extends QLocation implements IFavorite {

    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    /**
     * -1 is kept when no vehicle type is known; getIconResId passes the value to Vehicle.drawable
     * as is.
     */
    private int vehicleId = -1;

    public Station() {
    }

    /**
     * Must read in writeToParcel's order: the superclass fields first, then the int vehicle id.
     */
    protected Station(Parcel in) {
        super(in);
        vehicleId = in.readInt();
    }

    /**
     * Builds a new Station through its setters, copying description, position, key, name and
     * vehicle id.
     */
    public Station cloneStation() {
        Station station = new Station();
        station.setDescription(getDescription());
        station.setLatLng(getLatLng());
        station.setKey(getKey());
        station.setName(getName());
        station.setVehicleId(vehicleId);

        return station;
    }

    /**
     * The hid is the inherited key under another name; setting either changes both.
     */
    public String getHid() {
        return getKey();
    }

    public void setHid(String hid) {
        setKey(hid);
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    @Override
    public CharSequence getName(Context context) {
        return getName();
    }

    @Override
    public int getIconResId() {
        return Vehicle.drawable(vehicleId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(vehicleId);
    }
}
