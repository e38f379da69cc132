/*
 * Bundles a route at one station with its departures, directions and a set of messages, and checks
 * whether the route serves a given stop by comparing kids. The lists and the set start empty
 * rather than null. Parceling writes the route, departures, directions and then the messages as a
 * list. Reading follows the same order and collects the message list into the set.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A route at one station with its next departures, its directions and the messages of those
 * departures.
 */
public class RouteExtra implements Parcelable {

    private Route route;
    private List<Departure> departures = new ArrayList<>();
    private List<Direction> directions = new ArrayList<>();
    /**
     * The HashSet relies on Message.equals and hashCode, so messages with the same texts are held
     * once.
     */
    private Set<Message> messages = new HashSet<>();

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public List<Departure> getDepartures() {
        return departures;
    }

    public void setDepartures(List<Departure> departures) {
        this.departures = departures;
    }

    public List<Direction> getDirections() {
        return directions;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public int getDirectionCount() {
        return directions.size();
    }

    public Set<Message> getMessages() {
        return messages;
    }

    public void setMessages(Set<Message> messages) {
        this.messages = messages;
    }

    /**
     * True when the route serves the stop: one of its directions or departures has the stop's kid.
     */
    public boolean has(Stop stop) {
        // The stop must not be null. A stop without a kid never matches, even against directions
        // or departures whose kid is also null.
        String kid = stop.getKid();
        if (kid == null) {
            return false;
        }
        // Directions are checked first, then departures, and the first match returns. For example,
        // a stop with kid "A", directions with kid "B" and one departure with kid "A" gives true.
        for (Direction direction : directions) {
            if (kid.equals(direction.getKid())) {
                return true;
            }
        }
        for (Departure departure : departures) {
            if (kid.equals(departure.getKid())) {
                return true;
            }
        }
        return false;
    }

    public static final Creator<RouteExtra> CREATOR = new Creator<RouteExtra>() {
        @Override
        public RouteExtra createFromParcel(Parcel in) {
            // The new instance already holds empty lists, which the readTypedList calls fill.
            RouteExtra routeExtra = new RouteExtra();
            routeExtra.route = in.readParcelable(Route.class.getClassLoader());
            in.readTypedList(routeExtra.departures, Departure.CREATOR);
            in.readTypedList(routeExtra.directions, Direction.CREATOR);
            // The parcel holds the messages as a list, so they go through a temporary list before
            // entering the set.
            List<Message> messages = new ArrayList<>();
            in.readTypedList(messages, Message.CREATOR);
            routeExtra.messages.addAll(messages);
            return routeExtra;
        }

        @Override
        public RouteExtra[] newArray(int size) {
            return new RouteExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(route, flags);
        dest.writeTypedList(departures);
        dest.writeTypedList(directions);
        // Copied into a list because writeTypedList takes a List. The order follows the set's
        // iteration order, not insertion order.
        dest.writeTypedList(new ArrayList<>(messages));
    }
}
