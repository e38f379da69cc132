package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of a route in one direction: its stops in order, its messages and, if the backend sends
 * them, the encoded polylines of its path.
 */
public class Trip implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    private String id;
    private String direction;
    private Route route;
    private List<StopExtra> stops = new ArrayList<>();
    private List<Message> messages = new ArrayList<>();
    /**
     * Stays null when the backend sends no polylines; the map then joins the stops instead.
     */
    private List<String> polyLines;

    public Trip() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected Trip(Parcel in) {
        id = in.readString();
        direction = in.readString();
        route = in.readParcelable(Route.class.getClassLoader());
        stops = in.createTypedArrayList(StopExtra.CREATOR);
        messages = in.createTypedArrayList(Message.CREATOR);
        polyLines = in.createStringArrayList();
    }

    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public List<StopExtra> getStops() {
        return stops;
    }

    public void setStops(List<StopExtra> stops) {
        this.stops = stops;
    }

    /**
     * The index of the first stop flagged as departure start, or 0 when there is none.
     */
    public int getStart() {
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).isDepartureStart()) {
                return i;
            }
        }
        return 0;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public List<String> getPolyLines() {
        return polyLines;
    }

    public void setPolyLines(List<String> polyLines) {
        this.polyLines = polyLines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(direction);
        dest.writeParcelable(route, flags);
        dest.writeTypedList(stops);
        dest.writeTypedList(messages);
        dest.writeStringList(polyLines);
    }
}
