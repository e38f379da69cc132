/*
 * A disruption at one station, made of the affected vehicle id, the station and its messages. It
 * is parcelled in a fixed order that the Parcel constructor reads back.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StationDisruption implements Disruption {

    private int vehicleId;
    private Station station;
    private List<Message> messages;

    /**
     * Leaves station and messages null until their setters are called.
     */
    public StationDisruption() {

    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    @Override
    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public static final Parcelable.Creator<StationDisruption> CREATOR
            = new Parcelable.Creator<StationDisruption>() {
        @Override
        public StationDisruption createFromParcel(Parcel in) {
            return new StationDisruption(in);
        }

        @Override
        public StationDisruption[] newArray(int size) {
            return new StationDisruption[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: the int vehicle id, the Station parcelable, then
     * the typed Message list.
     */
    protected StationDisruption(Parcel in) {
        vehicleId = in.readInt();
        station = in.readParcelable(Station.class.getClassLoader());
        // writeTypedList writes a null list as a marker that createTypedArrayList turns back into
        // null, so a null message list survives the round trip.
        messages = in.createTypedArrayList(Message.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(vehicleId);
        parcel.writeParcelable(station, i);
        parcel.writeTypedList(messages);
    }
}
