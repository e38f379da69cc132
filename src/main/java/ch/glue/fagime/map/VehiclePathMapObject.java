/*
 * Sets how a vehicle's path is painted: one constant colour and a stroke of 5 dp, while
 * PathMapObject's dash and gap lengths of 0 leave the line unbroken.
 */
package ch.glue.fagime.map;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.Coords;

import java.util.List;

/**
 * The path of a vehicle: a solid line.
 */
public class VehiclePathMapObject extends PathMapObject {

    private static final int COLOR = 0xFF1565C0;
    private static final float STROKE_WIDTH = 5f;

    /**
     * An empty path; its points go in later through addPoint or addPoints.
     */
    public VehiclePathMapObject() {
    }

    public VehiclePathMapObject(@NonNull List<Coords> points) {
        super(points);
    }

    @Override
    public int getColor() {
        return COLOR;
    }

    @Override
    public float getStrokeWidth() {
        return STROKE_WIDTH;
    }
}
