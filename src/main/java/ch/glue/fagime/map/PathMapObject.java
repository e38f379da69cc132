package ch.glue.fagime.map;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.Coords;

import java.util.ArrayList;
import java.util.List;

/**
 * A path on the map: its points in order, drawn in the subclass's colour, width (dp) and dash
 * pattern (dp; none when both lengths are 0).
 */
public abstract class PathMapObject extends MapObject {

    private final List<Coords> points = new ArrayList<>();

    protected PathMapObject() {
    }

    protected PathMapObject(@NonNull List<Coords> points) {
        addPoints(points);
    }

    @NonNull
    public List<Coords> getPoints() {
        return points;
    }

    /**
     * A null point (a location without coordinates) is left out.
     */
    public void addPoint(Coords point) {
        if (point != null) {
            points.add(point);
        }
    }

    public void addPoints(@NonNull List<Coords> points) {
        for (Coords point : points) {
            addPoint(point);
        }
    }

    public abstract int getColor();

    public abstract float getStrokeWidth();

    public float getDashLength() {
        return 0f;
    }

    public float getGapLength() {
        return 0f;
    }
}
