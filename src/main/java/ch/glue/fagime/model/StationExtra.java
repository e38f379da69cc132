/*
 * Bundles a Station with its stops, its own messages, the routes serving it and a maximum zoom
 * level. It answers two queries: all messages of the station and its routes together, and the
 * routes that serve a given stop. Equality looks only at the station. Parcelling writes and reads
 * the fields in one fixed order.
 */
package ch.glue.fagime.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StationExtra implements Parcelable {

    /**
     * Must be set before getHid, getName, getLatLng or getVehicleId are called; each of them
     * dereferences it.
     */
    private Station station;
    private List<Stop> stops = new ArrayList<>();
    private List<Message> messages = new ArrayList<>();
    private List<RouteExtra> routes = new ArrayList<>();
    private int maxZoomLevel;

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public String getHid() {
        return station.getKey();
    }

    public String getName() {
        return station.getName();
    }

    public LatLng getLatLng() {
        return station.getLatLng();
    }

    public int getVehicleId() {
        return station.getVehicleId();
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public List<RouteExtra> getRoutes() {
        return routes;
    }

    public void setRoutes(List<RouteExtra> routes) {
        this.routes = routes;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Returns a set of all messages for this station including station messages and messages
     * of all routes.
     */
    public Set<Message> getAllMessages() {
        // The HashSet drops messages that are equal by Message.equals, so a message listed both at
        // the station and on a route, or on two routes, appears once.
        Set<Message> result = new HashSet<>();
        for (RouteExtra rx : getRoutes()) {
            result.addAll(rx.getMessages());
        }
        result.addAll(getMessages());

        return result;
    }

    /**
     * Checks only the station's own messages, not those of its routes, so it can be false while
     * getAllMessages() is non-empty.
     */
    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    /**
     * Keeps the routes for which RouteExtra.has(stop) is true, in their stored order. The result
     * is an empty list when none match or there are no routes.
     */
    public List<RouteExtra> getRoutesFor(Stop stop) {
        List<RouteExtra> result = new ArrayList<>();
        for (RouteExtra r : routes) {
            if (r.has(stop))
                result.add(r);
        }

        return result;
    }

    /**
     * Two extras are equal when their stations are equal, or when both stations are null. Stops,
     * routes, messages and zoom level are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StationExtra)) return false;

        StationExtra that = (StationExtra) o;

        return !(station != null ? !station.equals(that.station) : that.station != null);
    }

    @Override
    public int hashCode() {
        return station != null ? station.hashCode() : 0;
    }

    public static final Creator<StationExtra> CREATOR = new Creator<StationExtra>() {
        @Override
        public StationExtra createFromParcel(Parcel in) {
            // Reads into the lists created by the field initialisers. The order must match
            // writeToParcel: station, stops, messages, routes, zoom level.
            StationExtra stationExtra = new StationExtra();
            stationExtra.station = in.readParcelable(Station.class.getClassLoader());
            in.readTypedList(stationExtra.stops, Stop.CREATOR);
            in.readTypedList(stationExtra.messages, Message.CREATOR);
            in.readTypedList(stationExtra.routes, RouteExtra.CREATOR);
            stationExtra.maxZoomLevel = in.readInt();
            return stationExtra;
        }

        @Override
        public StationExtra[] newArray(int size) {
            return new StationExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(station, flags);
        dest.writeTypedList(stops);
        dest.writeTypedList(messages);
        dest.writeTypedList(routes);
        dest.writeInt(maxZoomLevel);
    }
}
