package ch.glue.fagime.map;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.Stop;

/**
 * A stop (platform, bay) of a station on the map, for a vehicle and, where known, the route
 * served there.
 */
public class StopMapObject extends MapObject {

    @Nullable
    private final Stop stop;
    private final int vehicle;
    @Nullable
    private final Route route;

    public StopMapObject(@Nullable Stop stop, int vehicle, @Nullable Route route) {
        this.stop = stop;
        this.vehicle = vehicle;
        this.route = route;
    }

    @Nullable
    public Stop getStop() {
        return stop;
    }

    public int getVehicle() {
        return vehicle;
    }

    @Nullable
    public Route getRoute() {
        return route;
    }
}
