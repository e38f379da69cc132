/*
 * Groups a route, two display strings and its messages, and carries them through an Android
 * Parcel. writeToParcel writes the route as a nested parcelable, then origin, direction and the
 * message list, and the Parcel constructor reads them back in that order. getMessages fulfils
 * Disruption and returns the held list itself.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Messages that affect a route, shown with the origin and direction of its first course.
 */
public class RouteDisruption implements Disruption {

    private Route route;
    private String origin;
    private String direction;
    /**
     * Stays null until set or read from a parcel.
     */
    private List<Message> messages;

    public RouteDisruption() {
    }

    /**
     * Reads in the order writeToParcel writes: route, origin, direction, then messages.
     */
    protected RouteDisruption(Parcel in) {
        // Route's class loader lets the Parcel find the nested class. A route written as null
        // reads back as null.
        route = in.readParcelable(Route.class.getClassLoader());
        origin = in.readString();
        direction = in.readString();
        // A list written as null by writeTypedList comes back null here; otherwise a new ArrayList
        // is returned.
        messages = in.createTypedArrayList(Message.CREATOR);
    }

    public static final Parcelable.Creator<RouteDisruption> CREATOR
            = new Parcelable.Creator<RouteDisruption>() {
        @Override
        public RouteDisruption createFromParcel(Parcel in) {
            return new RouteDisruption(in);
        }

        @Override
        public RouteDisruption[] newArray(int size) {
            return new RouteDisruption[size];
        }
    };

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags parameter i is passed on to the nested route.
        parcel.writeParcelable(route, i);
        parcel.writeString(origin);
        parcel.writeString(direction);
        // Writes the element count first and then each message, so a null list is sent as null.
        parcel.writeTypedList(messages);
    }
}
