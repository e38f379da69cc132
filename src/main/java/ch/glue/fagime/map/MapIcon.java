package ch.glue.fagime.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Logger;

import java.util.ArrayList;

/**
 * A class to render map marker icons.
 *
 * MapIcon.toBitmap() uses the specified layers and settings to construct marker icon bitmaps.
 * It does not consider different device pixel densities, but generates bitmaps with a 1:1 pixel ratio.
 * Application code calling the toBitmap() method must perform appropriate density normalization.
 *
 */
public class MapIcon {
    /**
     * Tag for logging
     */
    private static final String TAG = "MapIcon";

    /**
     * All outline color pixels with an alpha value greater than the threshold will be drawn
     */
    private static final int OUTLINE_ALPHA_THRESHOLD = 128;

    /**
     * Width of the icon, in pixels, or WRAP_CONTENT
     */
    private int width = WRAP_CONTENT;

    /**
     * Height of the icon, in pixels, or WRAP_CONTENT
     */
    private int height = WRAP_CONTENT;

    /**
     * Background color of the icon
     */
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * List of layers to render
     */
    private ArrayList<MapIconLayer> layerList = new ArrayList<>();

    /**
     * Size the icon to fit its layers
     */
    public static int WRAP_CONTENT = -3;

    /**
     * Specify an icon size
     *
     * @param iconWidth icon width in pixels
     * @param iconHeight icon height in pixels
     * @return own instance
     */
    public MapIcon withSize(int iconWidth, int iconHeight) {
        // Zero and negative sizes are rejected, except WRAP_CONTENT. Its value of -3 differs from
        // the MapIconLayer constants, so passing MapIconLayer.WRAP_CONTENT here throws.
        if (iconWidth < 1 && iconWidth != WRAP_CONTENT)
            throw new IllegalArgumentException("Invalid icon width (" + iconWidth + ")");
        if (iconHeight < 1 && iconHeight != WRAP_CONTENT)
            throw new IllegalArgumentException("Invalid icon height (" + iconHeight + ")");

        width = iconWidth;
        height = iconHeight;

        return this;
    }

    /**
     * Specify the icon background color
     *
     * @param color icon background color, default Color.TRANSPARENT
     * @return own instance
     */
    public MapIcon withBackgroundColor(int color) {
        backgroundColor = color;

        return this;
    }

    /**
     * Add a layer to the icon
     *
     * @param layer icon layer
     * @return own instance
     */
    public MapIcon addLayer(@NonNull MapIconLayer layer) {
        layerList.add(layer);

        return this;
    }

    /**
     * Build the map marker icon bitmap with the specified settings and layers
     *
     * @return completed map marker icon bitmap
     */
    public Bitmap toBitmap() {

        // Determine canvas (icon) size
        // The icon size can be specified explicitly, or computed from its layers. And the size
        // of a single layer can also be specified explicitly or computed.
        // The MapIconLayer size can be specified as a number of pixels, or use the default
        // values MATCH_PARENT and WRAP_CONTENT
        int iconWidth = width;
        // Without an explicit width, the icon is as wide as its widest layer. A WRAP_CONTENT layer
        // counts its intrinsic width plus both paddings, a fixed width counts without padding, and
        // MATCH_PARENT counts 0. Example: intrinsic 24 with padding 4 and 4 gives 32, and next to
        // a fixed layer of 40 the icon is 40 wide.
        if (iconWidth == WRAP_CONTENT) {
            iconWidth = 0;
            for (MapIconLayer layer : layerList) {
                int layerWidth = layer.getWidth();
                if (layerWidth == MapIconLayer.WRAP_CONTENT) {
                    layerWidth = layer.getDrawable().getIntrinsicWidth();
                    // A negative intrinsic width means the drawable has none. The value then stays
                    // negative and never wins the max.
                    if (layerWidth >= 0)
                        layerWidth += (layer.getPaddingLeft() + layer.getPaddingRight());
                } else if (layerWidth == MapIconLayer.MATCH_PARENT) {
                    layerWidth = 0;
                }
                iconWidth = Math.max(layerWidth, iconWidth);
            }
            // This covers an empty layer list and layers that are all MATCH_PARENT or have no
            // intrinsic size, so createBitmap never gets a width of 0.
            if (iconWidth <= 0)
                iconWidth = 32;
        }
        int iconHeight = height;
        // The height follows the same rules as the width.
        if (iconHeight == WRAP_CONTENT) {
            iconHeight = 0;
            for (MapIconLayer layer : layerList) {
                int layerHeight = layer.getHeight();
                if (layerHeight == MapIconLayer.WRAP_CONTENT) {
                    layerHeight = layer.getDrawable().getIntrinsicHeight();
                    if (layerHeight >= 0)
                        layerHeight += (layer.getPaddingTop() + layer.getPaddingBottom());
                } else if (layerHeight == MapIconLayer.MATCH_PARENT) {
                    layerHeight = 0;
                }
                iconHeight = Math.max(layerHeight, iconHeight);
            }
            if (iconHeight <= 0)
                iconHeight = 32;
        }

        // Both sizes are at least 1 here: explicit sizes are checked in withSize, and computed
        // ones fall back to 32.
        Bitmap iconBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        iconBitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(iconBitmap);

        // Draw layers
        for (int i = 0; i < layerList.size(); i++) {
            MapIconLayer layer = layerList.get(i);
            Drawable drawable = layer.getDrawable();

            Logger.d(TAG, "Processing layer #" + i + ": " + (layer.isOutlined()
                    ? "outlined"
                    : "not outlined") + ", " + drawable.getClass().getSimpleName());

            // Multiplying by the default white tint leaves the drawable's colors unchanged. These
            // calls, and setBounds below, change the layer's own Drawable and stay set after
            // toBitmap returns.
            drawable.setColorFilter(layer.getTintColor(), PorterDuff.Mode.MULTIPLY);
            drawable.setAlpha(layer.getAlpha());

            // Without a usable intrinsic size, a WRAP_CONTENT layer takes the icon size
            int renderLayerWidth = iconWidth;
            // Render size: a fixed size is used as is, WRAP_CONTENT uses the intrinsic size, and
            // MATCH_PARENT takes the whole icon.
            int layerWidth = layer.getWidth();
            if (layerWidth != MapIconLayer.MATCH_PARENT) {
                if (layerWidth == MapIconLayer.WRAP_CONTENT) {
                    layerWidth = layer.getDrawable().getIntrinsicWidth();
                    if (layerWidth >= 0)
                        renderLayerWidth = layerWidth;
                } else {
                    renderLayerWidth = layerWidth;
                }
            }
            int renderLayerHeight = iconHeight;
            int layerHeight = layer.getHeight();
            if (layerHeight != MapIconLayer.MATCH_PARENT) {
                if (layerHeight == MapIconLayer.WRAP_CONTENT) {
                    layerHeight = layer.getDrawable().getIntrinsicHeight();
                    if (layerHeight >= 0)
                        renderLayerHeight = layerHeight;
                } else {
                    renderLayerHeight = layerHeight;
                }
            }

            int paddingLeft = layer.getPaddingLeft();
            int paddingRight = layer.getPaddingRight();
            int paddingTop = layer.getPaddingTop();
            int paddingBottom = layer.getPaddingBottom();

            int l, t, r, b;

            // CENTER centers the layer within the icon minus both paddings, and integer division
            // drops a leftover pixel to the left. Example: an icon 50 wide with padding 4 and 4
            // and a layer 20 wide gives l = 4 + 11 = 15 and r = 35. The default branches can't be
            // reached with three constants, but they are needed so l, r, t and b are definitely
            // assigned.
            switch (layer.getHorizontalGravity()) {
                case LEFT:
                    l = paddingLeft;
                    r = paddingLeft + renderLayerWidth;
                    break;
                case CENTER:
                    l = paddingLeft + ((iconWidth - paddingLeft - paddingRight - renderLayerWidth) / 2);
                    r = l + renderLayerWidth;
                    break;
                case RIGHT:
                    l = iconWidth - paddingRight - renderLayerWidth;
                    r = l + renderLayerWidth;
                    break;
                default:
                    l = paddingLeft;
                    r = paddingLeft + renderLayerWidth;
                    break;
            }

            switch (layer.getVerticalGravity()) {
                case TOP:
                    t = paddingTop;
                    b = paddingTop + renderLayerHeight;
                    break;
                case CENTER:
                    t = paddingTop + ((iconHeight - paddingTop - paddingBottom - renderLayerHeight) / 2);
                    b = t + renderLayerHeight;
                    break;
                case BOTTOM:
                    t = iconHeight - paddingBottom - renderLayerHeight;
                    b = t + renderLayerHeight;
                    break;
                default:
                    t = paddingTop;
                    b = paddingTop + renderLayerHeight;
                    break;
            }

            // Bounds are in icon coordinates. They may reach past the canvas when the layer is
            // larger than its space, and anything drawn outside is clipped.
            drawable.setBounds(l, t, r, b);

            if (layer.isOutlined()) {
                // Render the layer offscreen
                Bitmap offscreenBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                // The offscreen bitmap has the icon's size, so the layer bounds apply unchanged
                // and the outlined result is drawn back at 0, 0.
                offscreenBitmap.eraseColor(Color.TRANSPARENT);
                Canvas offscreenCanvas = new Canvas(offscreenBitmap);
                drawable.draw(offscreenCanvas);

                // Create outlined version of layer and draw it
                Bitmap outlinedBitmap = GraphicsHelper.createOutlinedBitmap(
                        offscreenBitmap, layer.getOutlineColor(),
                        layer.getOutlineStrokeWidth(), OUTLINE_ALPHA_THRESHOLD);
                Paint paint = new Paint();
                // SRC_OVER keeps the earlier layers visible wherever the outlined bitmap is
                // transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawBitmap(outlinedBitmap, 0, 0, paint);
                // The bitmap is recycled only after it has been drawn onto the icon canvas.
                outlinedBitmap.recycle();
            } else {
                drawable.draw(canvas);
            }
        }

        return iconBitmap;
    }

    /**
     * Dump the fully opaque pixels to the log as a simple ASCII art map
     *
     * @param bitmap bitmap to dump
     */
    private void dumpBitmap(@NonNull Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, read row by row with a stride equal to the bitmap width.
        int[] pixel = new int[width * height];
        bitmap.getPixels(pixel, 0, width, 0, 0, width, height);
        StringBuffer line;
        for (int y = 0; y < height; y++) {
            line = new StringBuffer(width);
            for (int x = 0; x < width; x++) {
                // Bits 24 to 31 hold the alpha, and only an alpha of 255 prints as '#'.
                line.append(((pixel[y * width + x] >> 24) & 0xff) == 255 ? '#' : '.');
            }
            Logger.d(TAG, line.toString());
        }
    }
}
