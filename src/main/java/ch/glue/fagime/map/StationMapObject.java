package ch.glue.fagime.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.Message;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Stop;

import java.util.List;

/**
 * A station on the map, with what is known of it (its stops, routes and messages).
 */
public class StationMapObject extends MapObject {

    @Nullable
    private final StationExtra stationExtra;

    public StationMapObject(@Nullable StationExtra stationExtra) {
        this.stationExtra = stationExtra;
    }

    /**
     * A station made of (a copy of) the location, served by the vehicle; null lists stay empty.
     */
    public StationMapObject(@NonNull QLocation location, int vehicleId, @Nullable List<Stop> stops,
                            @Nullable List<RouteExtra> routes, @Nullable List<Message> messages) {
        Station station;
        if (location instanceof Station) {
            station = ((Station) location).cloneStation();
        } else {
            station = new Station();
            station.setKey(location.getKey());
            station.setName(location.getName());
            station.setLatLng(location.getLatLng());
            station.setDescription(location.getDescriptionOnly());
            station.setTickets(location.getTickets());
        }
        station.setVehicleId(vehicleId);
        stationExtra = new StationExtra();
        stationExtra.setStation(station);
        if (stops != null) {
            stationExtra.setStops(stops);
        }
        if (routes != null) {
            stationExtra.setRoutes(routes);
        }
        if (messages != null) {
            stationExtra.setMessages(messages);
        }
    }

    @Nullable
    public StationExtra getStationExtra() {
        return stationExtra;
    }

    /**
     * Equality rests only on the station extra, and two objects with none are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StationMapObject that = (StationMapObject) o;
        return stationExtra != null ? stationExtra.equals(that.stationExtra) : that.stationExtra == null;
    }

    @Override
    public int hashCode() {
        return stationExtra != null ? stationExtra.hashCode() : 0;
    }
}
