package ch.glue.fagime.map;

import androidx.annotation.Nullable;

import ch.glue.fagime.model.Poi;

/**
 * A point of interest on the map.
 */
public class PoiMapObject extends MapObject {

    @Nullable
    private final Poi poi;

    public PoiMapObject(@Nullable Poi poi) {
        this.poi = poi;
    }

    @Nullable
    public Poi getPoi() {
        return poi;
    }

    /**
     * Equality rests only on the POI, and two objects with none are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PoiMapObject that = (PoiMapObject) o;
        return poi != null ? poi.equals(that.poi) : that.poi == null;
    }

    @Override
    public int hashCode() {
        return poi != null ? poi.hashCode() : 0;
    }
}
