package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Messages that affect a route, shown with the origin (d1) and direction (d2) of its first course.
 */
public class RouteDisruption implements Disruption {

    private Route route;
    private String d1;
    private String d2;
    /**
     * Stays null until set or read from a parcel.
     */
    private List<Message> messages;

    public RouteDisruption() {
    }

    /**
     * Reads in the order writeToParcel writes: route, d1, d2, then messages.
     */
    protected RouteDisruption(Parcel in) {
        route = in.readParcelable(Route.class.getClassLoader());
        d1 = in.readString();
        d2 = in.readString();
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

    public String getD1() {
        return d1;
    }

    public void setD1(String d1) {
        this.d1 = d1;
    }

    public String getD2() {
        return d2;
    }

    public void setD2(String d2) {
        this.d2 = d2;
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
        parcel.writeParcelable(route, i);
        parcel.writeString(d1);
        parcel.writeString(d2);
        parcel.writeTypedList(messages);
    }
}
