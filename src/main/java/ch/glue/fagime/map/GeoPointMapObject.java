/*
 * Map object wrapping an optional GeoPoint, with equals and hashCode delegated to it so objects
 * for equal points compare equal. The point is null after the no-argument constructor or
 * setGeoPoint(null).
 */
package ch.glue.fagime.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.GeoPoint;

public class GeoPointMapObject extends MapObject {

    protected GeoPoint geoPoint;

    public GeoPointMapObject() {
    }

    public GeoPointMapObject(@NonNull GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    @Nullable
    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(@Nullable GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required; two instances with null points are equal and both hash to
        // 0.
        if (o == null || getClass() != o.getClass()) return false;

        GeoPointMapObject that = (GeoPointMapObject) o;

        return geoPoint != null ? geoPoint.equals(that.geoPoint) : that.geoPoint == null;

    }

    @Override
    public int hashCode() {
        return geoPoint != null ? geoPoint.hashCode() : 0;
    }
}
