package ch.glue.fagime.map;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * Drawing layer for MapIcon
 *
 * Each layer has custom padding and can be positioned relative to the canvas edges and
 * center: LEFT, CENTER and RIGHT horizontal axis, and TOP, CENTER, BOTTOM vertical axis.
 *
 * A Drawable must be specified with MapIconLayer creation. All builder methods return the
 * layer itself.
 *
 */
public class MapIconLayer {
    /**
     * MATCH_PARENT and WRAP_CONTENT are negative so they can't clash with pixel sizes, which
     * withSize requires to be 0 or more. They differ from MapIcon.WRAP_CONTENT (-3), which this
     * class rejects.
     */
    public static int MATCH_PARENT = -1;

    public static int WRAP_CONTENT = -2;

    /**
     * Drawable to render
     */
    private Drawable drawable;

    /**
     * Width of the layer, in pixels, or MATCH_PARENT, WRAP_CONTENT
     */
    private int width = WRAP_CONTENT;

    /**
     * Height of the layer, in pixels, or MATCH_PARENT, WRAP_CONTENT
     */
    private int height = WRAP_CONTENT;

    /**
     * Horizontal gravity of the layer in the bitmap
     */
    private HORIZONTAL_GRAVITY horizontalGravity = HORIZONTAL_GRAVITY.LEFT;

    /**
     * Vertical gravity of the layer in the bitmap
     */
    private VERTICAL_GRAVITY verticalGravity = VERTICAL_GRAVITY.TOP;

    /**
     * Layer padding, in pixels
     */
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    /**
     * Tint color for layer
     */
    private int tintColor = Color.WHITE;

    /**
     * Alpha blending factor, 0..255
     */
    private int alpha = 255;

    /**
     * TRUE if the layer should be outlined
     */
    private boolean outlined;

    /**
     * Layer outline settings
     */
    private int outlineColor = Color.BLACK;
    private int outlineStrokeWidth = 3;

    /**
     * Layer horizontal gravity
     */
    public enum HORIZONTAL_GRAVITY {
        /**
         * MapIcon switches on these constants, and CENTER exists on both axes.
         */
        LEFT, CENTER, RIGHT
    }

    /**
     * Layer vertical gravity
     */
    public enum VERTICAL_GRAVITY {
        TOP, CENTER, BOTTOM
    }

    /**
     * Construct layer
     *
     * @param drawable drawable to render
     */
    public MapIconLayer(@NonNull Drawable drawable) {
        // The Drawable is kept, not copied. MapIcon sets its color filter, alpha and bounds on
        // this object each time it renders the layer.
        this.drawable = drawable;
    }

    /**
     * Position the layer at the left edge
     *
     * @return own instance
     */
    public MapIconLayer atLeftEdge() {
        this.horizontalGravity = HORIZONTAL_GRAVITY.LEFT;

        return this;
    }

    /**
     * Position the layer at the right edge
     *
     * @return own instance
     */
    public MapIconLayer atRightEdge() {
        this.horizontalGravity = HORIZONTAL_GRAVITY.RIGHT;

        return this;
    }

    /**
     * Position the layer at the horizontal center
     *
     * @return own instance
     */
    public MapIconLayer atHorizontalCenter() {
        this.horizontalGravity = HORIZONTAL_GRAVITY.CENTER;

        return this;
    }

    /**
     * Position the layer at the top edge
     *
     * @return own instance
     */
    public MapIconLayer atTopEdge() {
        this.verticalGravity = VERTICAL_GRAVITY.TOP;

        return this;
    }

    /**
     * Position the layer at the bottom edge
     *
     * @return own instance
     */
    public MapIconLayer atBottomEdge() {
        this.verticalGravity = VERTICAL_GRAVITY.BOTTOM;

        return this;
    }

    /**
     * Position the layer at the vertical center
     *
     * @return own instance
     */
    public MapIconLayer atVerticalCenter() {
        this.verticalGravity = VERTICAL_GRAVITY.CENTER;

        return this;
    }

    /**
     * Position the layer at the top-left corner
     *
     * @return own instance
     */
    public MapIconLayer atTopLeftCorner() {
        // Corner and center methods set both axes, and for each axis the last positioning call
        // wins. The defaults are LEFT and TOP.
        this.horizontalGravity = MapIconLayer.HORIZONTAL_GRAVITY.LEFT;
        this.verticalGravity = MapIconLayer.VERTICAL_GRAVITY.TOP;

        return this;
    }

    /**
     * Position the layer at the top-right corner
     *
     * @return own instance
     */
    public MapIconLayer atTopRightCorner() {
        this.horizontalGravity = MapIconLayer.HORIZONTAL_GRAVITY.RIGHT;
        this.verticalGravity = MapIconLayer.VERTICAL_GRAVITY.TOP;

        return this;
    }

    /**
     * Position the layer at the bottom-left corner
     *
     * @return own instance
     */
    public MapIconLayer atBottomLeftCorner() {
        this.horizontalGravity = MapIconLayer.HORIZONTAL_GRAVITY.LEFT;
        this.verticalGravity = MapIconLayer.VERTICAL_GRAVITY.BOTTOM;

        return this;
    }

    /**
     * Position the layer at the bottom-right corner
     *
     * @return own instance
     */
    public MapIconLayer atBottomRightCorner() {
        this.horizontalGravity = MapIconLayer.HORIZONTAL_GRAVITY.RIGHT;
        this.verticalGravity = MapIconLayer.VERTICAL_GRAVITY.BOTTOM;

        return this;
    }

    /**
     * Position the layer at the horizontal and vertical center
     *
     * @return own instance
     */
    public MapIconLayer atCenter() {
        this.horizontalGravity = MapIconLayer.HORIZONTAL_GRAVITY.CENTER;
        this.verticalGravity = MapIconLayer.VERTICAL_GRAVITY.CENTER;

        return this;
    }

    /**
     * Set alpha blending factor, 0..255
     *
     * @param alpha factor (0..255)
     * @return own instance
     */
    public MapIconLayer withAlpha(int alpha) {
        // Out-of-range values are clamped rather than rejected: 300 becomes 255 and -5 becomes 0.
        this.alpha = Math.min(Math.max(alpha, 0), 255);

        return this;
    }

    /**
     * Set tint color for layer rendering
     *
     * @param tintColor tint color
     * @return own instance
     */
    public MapIconLayer withTintColor(int tintColor) {
        // The alpha byte is forced to 0xff, so the tint's own alpha is dropped: 0x80FF0000 becomes
        // 0xFFFF0000. Layer transparency comes from withAlpha only.
        this.tintColor = (tintColor | 0xff000000);

        return this;
    }

    /**
     * Set layer padding, in pixels
     *
     * @param left padding
     * @param top padding
     * @param right padding
     * @param bottom padding
     * @return own instance
     */
    public MapIconLayer withPadding(int left, int top, int right, int bottom) {
        // Padding values are not checked. Padding enters both the WRAP_CONTENT size and the
        // position computed in MapIcon.
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;

        return this;
    }

    /**
     * Set size of layer. Width and height must be non-negative values or MATCH_PARENT, WRAP_CONTENT.
     * If either of them is MATCH_PARENT, the layer is dynamically sized
     * to the width or height, respectively, of its parent, that is the icon. If either of them is
     * WRAP_CONTENT, the layer is dynamically sized to the intrinsic width or height, respectively,
     * of its drawable if that is >= 0; otherwise the layer is dynamically sized to the parent size.
     *
     * @param width width in pixels, or MATCH_PARENT, WRAP_CONTENT
     * @param height height in pixels, or MATCH_PARENT, WRAP_CONTENT
     * @return own instance
     */
    public MapIconLayer withSize(int width, int height) {
        // Zero is allowed here, unlike MapIcon.withSize, which needs at least 1. Any other
        // negative value throws, including MapIcon.WRAP_CONTENT.
        if (width < 0 && width != MATCH_PARENT && width != WRAP_CONTENT)
            throw new IllegalArgumentException("Invalid layer width (" + width + ")");
        if (height < 0 && height != MATCH_PARENT && height != WRAP_CONTENT)
            throw new IllegalArgumentException("Invalid layer height (" + height + ")");

        this.width = width;
        this.height = height;

        return this;
    }

    /**
     * Render the layer with an outline
     *
     * @param outlineColor the color of the outline in ARGB format
     * @param outlineStrokeWidth the width, in pixels, of the outline
     * @return own instance
     */
    public MapIconLayer asOutlined(int outlineColor, int outlineStrokeWidth) {
        // Neither value is checked, and no method turns the outline off again. The outline color
        // is used as given, with no forced alpha.
        this.outlined = true;
        this.outlineColor = outlineColor;
        this.outlineStrokeWidth = outlineStrokeWidth;

        return this;
    }

    /**
     * Return drawable (used for bitmap rendering)
     *
     * @return drawable
     */
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Return width in pixels
     *
     * @return width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Return height in pixels
     *
     * @return height in pixels
     */
    public int getHeight() {
        return height;
    }

    /**
     * Return horizontal gravity
     *
     * @return horizontal gravity
     */
    public HORIZONTAL_GRAVITY getHorizontalGravity() {
        return horizontalGravity;
    }

    /**
     * Return vertical gravity
     *
     * @return vertical gravity
     */
    public VERTICAL_GRAVITY getVerticalGravity() {
        return verticalGravity;
    }

    /**
     * Returns the left padding
     *
     * @return the left padding in pixels
     */
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * Returns the top padding
     *
     * @return the top padding in pixels
     */
    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Returns the right padding
     *
     * @return the right padding in pixels
     */
    public int getPaddingRight() {
        return paddingRight;
    }

    /**
     * Returns the bottom padding
     *
     * @return the bottom padding in pixels
     */
    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * Return tint color
     *
     * @return tint color
     */
    public int getTintColor() {
        return tintColor;
    }

    /**
     * Return alpha blending value
     *
     * @return alpha blending value (0..255)
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Return TRUE if the layer is rendered with an outline
     *
     * @return TRUE if the layer is rendered with an outline
     */
    public boolean isOutlined() {
        return outlined;
    }

    /**
     * Return the outline color
     *
     * @return the color of the outline in ARGB format
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Return the outline stroke width
     *
     * @return the width, in pixels, of the outline
     */
    public int getOutlineStrokeWidth() {
        return outlineStrokeWidth;
    }
}
