/*
 * Sets how a walk is painted on the map: a 4 dp stroke broken into 4 dp dashes with 4 dp gaps.
 * Only the no-argument constructor exists, so its points are added through addPoint or addPoints.
 */
package ch.glue.fagime.map;

/**
 * A walk between two places: a dashed grey line.
 */
public class WalkPathMapObject extends PathMapObject {

    private static final int COLOR = 0xFF757575;
    private static final float STROKE_WIDTH = 4f;
    private static final float DASH_LENGTH = 4f;
    private static final float GAP_LENGTH = 4f;

    @Override
    public int getColor() {
        return COLOR;
    }

    @Override
    public float getStrokeWidth() {
        return STROKE_WIDTH;
    }

    @Override
    public float getDashLength() {
        return DASH_LENGTH;
    }

    @Override
    public float getGapLength() {
        return GAP_LENGTH;
    }
}
