/*
 * Builds map marker bitmaps by stacking MapIconLayer objects on a MapIcon and rendering it. The
 * constructor reads pixel dimensions from resources once and prepares two label paints, a white
 * stroke for the outline and a black fill, plus their font metrics; every later call to
 * createLabeledIconBitmap reads these fields without changing them. Each call adds an optional
 * label layer, then either the given primary and secondary icons with an optional info badge, or a
 * cached bitmap looked up by selector. It then fixes the icon size explicitly and calls toBitmap.
 */
package ch.glue.fagime.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.PoiIconCache;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Logger;

/**
 * A class to create map marker bitmaps using the MapIcon and MapIconLayer classes.
 *
 */
public class MarkerBitmapFactory {
    private static final String TAG = "MarkerBitmapFactory";

    // Station label text settings
    private static final float STATION_LABEL_TEXT_SIZE = 14.0f;
    private static final float STATION_LABEL_TEXT_OUTLINE_THICKNESS = 2.0f;

    /**
     * The padding, in pixels, around the marker contents.
     */
    private int markerPadding;

    /**
     * The dimensions of any displayed badge, in pixels
     */
    private final int badgeWidth, badgeHeight;

    /**
     * Extra pixels reserved beside and above the icon for the badge; icons get this much added to
     * their right padding, and the canvas grows by it, so the top-right badge does not cover them.
     */
    private final int badgeHorizontalExcess,
            badgeVerticalExcess;

    /**
     * Text styles for station label marker components.
     */
    private final TextPaint labelFillTextPaint,
            labelOutlineTextPaint;

    /**
     * Ascent is stored as a positive baseline offset from the top; for example ascent -13.2 and
     * descent 3.4 give labelFontAscent 13.2 and labelFontHeight ceil(16.6) = 17.
     */
    private final float labelFontDescent, labelFontAscent;
    private final int labelFontHeight;

    private final int labelToIconSpace;

    /**
     * Constructor
     *
     * @param context context
     */
    public MarkerBitmapFactory(@NonNull Context context) {

        Resources resources = context.getResources();

        markerPadding = resources.getDimensionPixelSize(R.dimen.marker_padding);
        badgeWidth = resources.getDimensionPixelSize(R.dimen.marker_badge_width);
        badgeHeight = resources.getDimensionPixelSize(R.dimen.marker_badge_height);
        // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize rounds.
        badgeHorizontalExcess = resources.getDimensionPixelOffset(R.dimen.marker_badge_horizontal_excess);
        badgeVerticalExcess = resources.getDimensionPixelOffset(R.dimen.marker_badge_vertical_excess);

        Typeface fontFace = Typeface.DEFAULT;

        // Create text paint and measure spacing
        labelFillTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelFillTextPaint.setColor(Color.BLACK);
        labelFillTextPaint.setTextAlign(Paint.Align.LEFT);
        labelFillTextPaint.setTextSize(GraphicsHelper.toPxRounded(context, STATION_LABEL_TEXT_SIZE));
        labelFillTextPaint.setTypeface(fontFace);
        labelFillTextPaint.setSubpixelText(true);

        labelOutlineTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelOutlineTextPaint.setColor(Color.WHITE);
        labelOutlineTextPaint.setTextAlign(Paint.Align.LEFT);
        labelOutlineTextPaint.setTextSize(GraphicsHelper.toPxRounded(context, STATION_LABEL_TEXT_SIZE));
        labelOutlineTextPaint.setTypeface(fontFace);
        labelOutlineTextPaint.setStyle(Paint.Style.STROKE);
        labelOutlineTextPaint.setStrokeWidth(GraphicsHelper.toPxRounded(context, STATION_LABEL_TEXT_OUTLINE_THICKNESS));
        labelOutlineTextPaint.setSubpixelText(true);

        // Metrics come from the outline paint, which shares text size and typeface with the fill
        // paint.
        Paint.FontMetrics fontMetrics = labelOutlineTextPaint.getFontMetrics();
        labelFontAscent = -fontMetrics.ascent;
        labelFontDescent = fontMetrics.descent;
        labelFontHeight = (int) Math.ceil(labelFontDescent + labelFontAscent);

        labelToIconSpace = resources.getDimensionPixelOffset(R.dimen.marker_label_to_icon_space);
    }

    /**
     * Draws a marker with an optional label to the left of the icon; a resource id of 0 means that
     * icon is absent. Sizes are in pixels, and the result is sized at the end of this method.
     */
    public Bitmap createLabeledIconBitmap(
            @NonNull Context context, @Nullable String iconSelector,
            @DrawableRes int primaryIconResourceId, @DrawableRes int secondaryIconResourceId,
            int iconWidth, int iconHeight,
            @Nullable String label, boolean displayBadge, boolean outlineIcon) {
        Resources resources = context.getResources();
        MapIcon mapIconBuilder = new MapIcon();

        int labelBitmapWidth = 0;

        // These locals shadow the fields and stay 0 without a badge, so every padding and size
        // formula below leaves no badge space.
        int badgeWidth = 0, badgeHeight = 0, badgeHorizontalExcess = 0, badgeVerticalExcess = 0;
        if (displayBadge) {
            badgeWidth = this.badgeWidth;
            badgeHeight = this.badgeHeight;
            badgeHorizontalExcess = this.badgeHorizontalExcess;
            badgeVerticalExcess = this.badgeVerticalExcess;
        }

        Drawable primaryIcon = null, secondaryIcon = null;
        if (primaryIconResourceId != 0)
            primaryIcon = resources.getDrawable(primaryIconResourceId);
        if (secondaryIconResourceId != 0)
            secondaryIcon = resources.getDrawable(secondaryIconResourceId);

        // 1. Pre-render the marker label drawable
        if (label != null && !label.isEmpty()) {
            int labelWidth = (int) Math.ceil(labelOutlineTextPaint.measureText(label));
            // The label bitmap spans the text, the gap, the icon and the badge excess, plus
            // padding on both sides. For example labelWidth 60, space 4, icon 32, excess 6 and
            // padding 2 give labelIconWidth 102 and labelBitmapWidth 106.
            int labelIconWidth = labelWidth + labelToIconSpace + iconWidth + badgeHorizontalExcess;
            labelBitmapWidth = markerPadding * 2 + labelIconWidth;
            int labelBitmapHeight = labelFontHeight;

            Bitmap labelBitmap = Bitmap.createBitmap(labelBitmapWidth, labelBitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas labelCanvas = new Canvas(labelBitmap);

            // The outline stroke is drawn first and the fill over it, giving black glyphs with a
            // white halo; a baseline at labelFontAscent keeps the tallest glyphs inside the
            // bitmap.
            labelCanvas.drawText(label, 0, labelFontAscent, labelOutlineTextPaint);
            labelCanvas.drawText(label, 0, labelFontAscent, labelFillTextPaint);

            BitmapDrawable labelTextBackgroundDrawable = new BitmapDrawable(resources, labelBitmap);
            // The layer size equals the label bitmap's own size, so the text is not scaled.
            mapIconBuilder.addLayer(new MapIconLayer(labelTextBackgroundDrawable)
                    .atLeftEdge()
                    .atVerticalCenter()
                    .withPadding(markerPadding, markerPadding, badgeHorizontalExcess + markerPadding, markerPadding)
                    .withSize(labelCanvas.getWidth(), labelCanvas.getHeight()));
        }

        // 2. Draw primary icon
        if (primaryIcon != null || secondaryIcon != null) {
            // MapIcon draws layers in the order added, so the icons paint over the label, and the
            // secondary icon over the primary.
            if (primaryIcon != null) {
                MapIconLayer primaryIconLayer = new MapIconLayer(primaryIcon)
                        .atBottomRightCorner()
                        .withPadding(markerPadding, markerPadding, badgeHorizontalExcess + markerPadding, markerPadding)
                        .withSize(iconWidth, iconHeight);
                // Only the primary icon can be outlined; the secondary icon is always drawn plain.
                if (outlineIcon)
                    primaryIconLayer.asOutlined(
                            resources.getColor(R.color.marker_outline_color),
                            resources.getDimensionPixelSize(R.dimen.marker_outline_stroke_width));
                mapIconBuilder.addLayer(primaryIconLayer);
            }

            // Draw secondary icon
            if (secondaryIcon != null) {
                mapIconBuilder.addLayer(new MapIconLayer(secondaryIcon)
                        .atBottomRightCorner()
                        .withPadding(markerPadding, markerPadding, badgeHorizontalExcess + markerPadding, markerPadding)
                        .withSize(iconWidth, iconHeight));
            }

            // 3. Draw the info badge
            if (displayBadge) {
                Drawable badgeBackgroundDrawable,
                        badgeDrawable;

                // Badge background
                badgeBackgroundDrawable = resources.getDrawable(R.drawable.rect_red_r_w);

                // Both badge layers use plain markerPadding on the right, so they fall into the
                // column the icons leave free; the background goes first and the info icon over it
                // with the same bounds.
                mapIconBuilder.addLayer(new MapIconLayer(badgeBackgroundDrawable)
                        .atTopRightCorner()
                        .withPadding(markerPadding, markerPadding, markerPadding, markerPadding)
                        .withSize(badgeWidth, badgeHeight));

                // Badge icon
                badgeDrawable = resources.getDrawable(R.drawable.ic_info_t);

                mapIconBuilder.addLayer(new MapIconLayer(badgeDrawable)
                        .atTopRightCorner()
                        .withPadding(markerPadding, markerPadding, markerPadding, markerPadding)
                        .withSize(badgeWidth, badgeHeight));
            }
        } else if (iconSelector != null) {
            // Draw default bitmap
            PoiIconCache iconCache = PoiIconCache.instance();
            Logger.d(TAG, "iconSelector = \"" + iconSelector + "\" --> Getting cached or default marker bitmap");
            // Reached only when neither icon resource was given; if the selector is also null, the
            // marker holds at most the label.
            Bitmap iconBitmap = iconCache.getBitmap(context, iconSelector);
            BitmapDrawable defaultIcon = new BitmapDrawable(resources, iconBitmap);

            // Draw icon
            MapIconLayer defaultIconLayer = new MapIconLayer(defaultIcon)
                    .atBottomRightCorner()
                    .withPadding(markerPadding, markerPadding, badgeHorizontalExcess + markerPadding, markerPadding)
                    .withSize(iconWidth, iconHeight);
            if (outlineIcon)
                defaultIconLayer.asOutlined(
                        resources.getColor(R.color.marker_outline_color),
                        resources.getDimensionPixelSize(R.dimen.marker_outline_stroke_width));
            mapIconBuilder.addLayer(defaultIconLayer);
        }

        // An explicit size means MapIcon never falls back to WRAP_CONTENT here. For example icon
        // 32x40, excess 6 and 6, padding 2 give 42x50, and a 106-pixel label widens this to
        // 106x50.
        mapIconBuilder.withSize(Math.max(labelBitmapWidth, iconWidth + badgeHorizontalExcess + markerPadding * 2),
                iconHeight + badgeVerticalExcess + markerPadding * 2);

        // The dimensions are already device pixels from resources, matching the 1:1 pixel ratio
        // toBitmap produces.
        return mapIconBuilder.toBitmap();
    }
}
