/*
 * Holds one departure as sent by the backend and passes it between screens as a Parcelable.
 * compareTo looks only at departureDate, while equals and hashCode also compare tripId and kid, so
 * two departures at the same moment on different trips compare as 0 without being equal, and a
 * sorted set keeps only one of them. The parcel format is one field sequence shared by
 * writeToParcel and the Parcel constructor; route travels as a nested Parcelable and messages
 * through Message.CREATOR.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ch.glue.fagime.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One departure of a route at a station. The natural order is by departure date. Two departures
 * are equal when they have the same trip, stop (kid) and departure date.
 */
public class Departure implements Parcelable, Comparable<Departure> {

    private String tripId;
    /**
     * The time text as the backend formats it.
     */
    private String departureTime;
    private String departureDelay;
    /**
     * Epoch milliseconds.
     */
    private long departureDate;
    private String kid;
    private String direction;
    private String directionKey;
    private String perron;
    private Route route;
    /**
     * Starts empty and has no setter, so messages are added through the list getMessages returns.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Stays null when the backend sends no polylines.
     */
    private List<String> polyLines;

    public Departure() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected Departure(Parcel in) {
        tripId = in.readString();
        departureTime = in.readString();
        departureDelay = in.readString();
        departureDate = in.readLong();
        kid = in.readString();
        direction = in.readString();
        directionKey = in.readString();
        perron = in.readString();
        // Route's class loader is needed to find its creator; a null route written by
        // writeParcelable comes back null.
        route = in.readParcelable(Route.class.getClassLoader());
        messages = in.createTypedArrayList(Message.CREATOR);
        // A null polyline list is written as absent and comes back null, not empty.
        polyLines = in.createStringArrayList();
    }

    public static final Creator<Departure> CREATOR = new Creator<Departure>() {
        @Override
        public Departure createFromParcel(Parcel in) {
            return new Departure(in);
        }

        @Override
        public Departure[] newArray(int size) {
            return new Departure[size];
        }
    };

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getDepartureDelay() {
        return departureDelay;
    }

    public void setDepartureDelay(String departureDelay) {
        this.departureDelay = departureDelay;
    }

    /**
     * The date has no getter; it is read only through getDepartureDateString and compareTo.
     */
    public void setDepartureDate(long departureDate) {
        this.departureDate = departureDate;
    }

    /**
     * The departure date as "HH:mm".
     */
    public String getDepartureDateString() {
        // A departure whose date was never set holds 0 and so formats as the epoch instant.
        return DateUtil.format(new Date(departureDate), "HH:mm");
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirectionKey() {
        return directionKey;
    }

    public void setDirectionKey(String directionKey) {
        this.directionKey = directionKey;
    }

    public String getPerron() {
        return perron;
    }

    public void setPerron(String perron) {
        this.perron = perron;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Returns the list held, not a copy.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public List<String> getPolyLines() {
        return polyLines;
    }

    public void setPolyLines(List<String> polyLines) {
        this.polyLines = polyLines;
    }

    @Override
    public int compareTo(@NonNull Departure other) {
        // Long.compare sidesteps the overflow a subtraction cast to int would risk with epoch
        // milliseconds.
        return Long.compare(departureDate, other.departureDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class check lets a subclass equal a Departure with the same
        // trip, kid and date.
        if (!(o instanceof Departure)) return false;

        Departure that = (Departure) o;

        if (departureDate != that.departureDate) return false;
        if (tripId != null ? !tripId.equals(that.tripId) : that.tripId != null) return false;
        // Reads as: kid equal, or both null.
        return !(kid != null ? !kid.equals(that.kid) : that.kid != null);
    }

    @Override
    public int hashCode() {
        int result = tripId != null ? tripId.hashCode() : 0;
        result = 31 * result + (kid != null ? kid.hashCode() : 0);
        // The long is folded into an int as Long.hashCode does, xoring its high 32 bits into its
        // low ones; the three fields are those equals compares, so equal departures hash alike.
        return 31 * result + (int) (departureDate ^ (departureDate >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tripId);
        dest.writeString(departureTime);
        dest.writeString(departureDelay);
        dest.writeLong(departureDate);
        dest.writeString(kid);
        dest.writeString(direction);
        dest.writeString(directionKey);
        dest.writeString(perron);
        dest.writeParcelable(route, flags);
        dest.writeTypedList(messages);
        // Any field added must be written here and read in the Parcel constructor at the same
        // position, or every later field is read out of place.
        dest.writeStringList(polyLines);
    }
}
