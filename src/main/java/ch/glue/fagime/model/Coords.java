/*
 * Holds an immutable latitude and longitude and measures the distance along the surface between
 * two of them, treating the earth as a sphere of mean radius.
 */
package ch.glue.fagime.model;

import java.io.Serializable;

/**
 * A plain latitude/longitude pair in degrees, free of any map library.
 */
public class Coords implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Mean earth radius in meters.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final double latitude;
    private final double longitude;

    public Coords(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle distance in meters (haversine formula).
     */
    public double distanceTo(Coords other) {
        // The trigonometry works in radians, so each angle is converted first; other must not be
        // null.
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 term is half the central angle; e.g. two points one degree of latitude apart
        // on one meridian give 6371000 × π/180, about 111195 m.
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
