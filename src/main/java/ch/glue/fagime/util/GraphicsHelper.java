package ch.glue.fagime.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class GraphicsHelper {
    //---------- Static functions ----------

    /*
      Converts the given dimension in dp to pixels
     */

    public static int toPxClamped(@NonNull Context context, float dimension) {
        Resources r = context.getResources();

        // Truncates. For example, 1dp at density 2.625 gives 2px.
        return (int) (dimension * r.getDisplayMetrics().density);
    }

    public static int toPxRounded(@NonNull Context context, float dimension) {
        Resources r = context.getResources();

        // Adds 0.5 before truncating. The same 1dp at density 2.625 gives 3px.
        return (int) (dimension * r.getDisplayMetrics().density + 0.5f);
    }

    /*
      Checks if a color is transparent (very low alpha)
     */

    public static boolean isTransparentColor(int color, int alphaThreshold) {
        int alpha = (color >> 24) & 0xff;

        // A negative threshold acts as 0, so then only fully transparent colors qualify.
        return (alpha <= Math.max(alphaThreshold, 0x00));
    }

    /*
      Checks if two colors are similar
     */

    public static boolean areSimilarColors(int color1, int color2, int colorDistanceThreshold) {
        colorDistanceThreshold = Math.max(colorDistanceThreshold, 0x00);

        int redDistance = Math.abs(((color1 >> 16) & 0xff) - ((color2 >> 16) & 0xff));
        int greenDistance = Math.abs(((color1 >> 8) & 0xff) - ((color2 >> 8) & 0xff));
        int blueDistance = Math.abs(((color1) & 0xff) - ((color2) & 0xff));

        // Alpha is ignored. Every RGB channel must lie within the threshold on its own.
        return ((redDistance <= colorDistanceThreshold) && (greenDistance <= colorDistanceThreshold) && (blueDistance <= colorDistanceThreshold));
    }

    /*
      Checks if a foreground color does not contrast enough with a background color
     */

    public static boolean isColorLowContrast(int foregroundColor, int backgroundColor, int alphaThreshold, int colorDistanceThreshold) {
        return (isTransparentColor(foregroundColor, alphaThreshold) || areSimilarColors(foregroundColor, backgroundColor, colorDistanceThreshold));
    }

    /*
      Retrieves the luma value (0.0 = black .. 1.0 = white) of a color, taking human perception into account
     */

    public static double getColorLuma(int color) {
        final double redFactor = 0.2126;
        final double greenFactor = 0.7152;
        final double blueFactor = 0.0722;

        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = (color) & 0xff;
        double luma = redFactor * red + greenFactor * green + blueFactor * blue;

        // The factors sum to 1.0, so white gives 255/255. min() only absorbs floating-point
        // excess. For example, 0x202020 gives 0.125.
        return Math.min(luma / 255.0, 1.0);
    }

    /*
      Checks if a color lightness can be meaningfully adjusted by a given amount
     */

    public static boolean canColorLightnessBeAdjusted(int color, int amount) {
        int red = ((color >> 16) & 0xff) + amount;
        int green = ((color >> 8) & 0xff) + amount;
        int blue = (color & 0xff) + amount;

        // No clamping here. For example, a 0xF0 channel with +40 gives 280 and fails.
        return ((red >= 0x00) && (red <= 0xff) && (green >= 0x00) && (green <= 0xff) && (blue >= 0x00) && (blue <= 0xff));
    }

    /*
      Adjusts the lightness of a color by a given amount
     */

    public static int adjustColorLightness(int color, int amount) {
        // Alpha is kept as is. Each channel is clamped to 0..255, so large amounts saturate to
        // black or white.
        int alpha = color & 0xff000000;
        int red = ((color >> 16) & 0xff) + amount;
        int green = ((color >> 8) & 0xff) + amount;
        int blue = (color & 0xff) + amount;

        red = Math.min(Math.max(red, 0x00), 0xff);
        green = Math.min(Math.max(green, 0x00), 0xff);
        blue = Math.min(Math.max(blue, 0x00), 0xff);

        return alpha | (red << 16) | (green << 8) | blue;
    }

    /*
      Returns the border color to be used to draw a sub-bitmap and its mask into given background color

      If the given border color or the mask color contrasts enough with the given background color then the given border color is returned.
      Otherwise, a color contrasting with the background is returned.
     */

    public static int getOptimizedBorderColor(int borderColor, int maskColor, int backgroundColor) {
        // Check if mask is (nearly) transparent
        int alphaThreshold = 0x10;
        boolean transparentMask = GraphicsHelper.isTransparentColor(maskColor, alphaThreshold);

        // Check if mask contrasts with background
        int colorDistanceThreshold = 8;
        boolean similarMask = GraphicsHelper.areSimilarColors(maskColor, backgroundColor, colorDistanceThreshold);

        // Check if border contrasts with background
        boolean transparentBorder = GraphicsHelper.isTransparentColor(borderColor, alphaThreshold);
        boolean similarBorder = GraphicsHelper.areSimilarColors(borderColor, backgroundColor, colorDistanceThreshold);

        if ((similarMask || transparentMask) && (similarBorder || transparentBorder)) {
            double luma = GraphicsHelper.getColorLuma(backgroundColor);

            // If the background is dark, add brightness to make contrast, otherwise subtract
            int brightnessAdjustment = luma > 0.5 ? -40 : 40;

            // Keeps the background's alpha, but forces full opacity when the given border was
            // transparent.
            int alpha = transparentBorder ? 0xff000000 : 0x00000000;

            // For example, background 0xFF202020 has luma 0.125, so 40 is added, giving
            // 0xFF484848.
            borderColor = GraphicsHelper.adjustColorLightness(backgroundColor, brightnessAdjustment) | alpha;
        }

        return borderColor;
    }

    public static Bitmap createBitmapFromDrawable(Drawable drawable, int maxWidth, int maxHeight) {
        // Only when both limits are <= 0 is a BitmapDrawable's bitmap returned as is rather than
        // redrawn.
        final boolean useExistingSize = ((maxWidth <= 0) && (maxHeight <= 0));

        if (useExistingSize) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                if (bitmap != null) {
                    return bitmap;
                }
            }
        }

        // Intrinsic sizes are -1 for drawables without one, hence the floor of 1.
        if (maxWidth <= 0) {
            // Width must be > 0 for Bitmap.createBitmap()
            maxWidth = Math.max(drawable.getIntrinsicWidth(), 1);
        }

        if (maxHeight <= 0) {
            // Height must be > 0 for Bitmap.createBitmap()
            maxHeight = Math.max(drawable.getIntrinsicHeight(), 1);
        }

        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Stretches the drawable to the full bitmap without keeping its aspect ratio. This also
        // changes the drawable's bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /*
      Takes an bitmap and draws an outline around its opaque parts
     */

    public static Bitmap createOutlinedBitmap(@NonNull Bitmap inputBitmap, int outlineColor, int outlineWidth, int alphaThreshold) {
        if (alphaThreshold < 1) {
            // A threshold of 0 would treat no pixel as transparent, so no outline would ever be
            // drawn.
            throw new IllegalArgumentException("Alpha threshold must be > 0");
        }

        int bitmapWidth = inputBitmap.getWidth();
        int bitmapHeight = inputBitmap.getHeight();

        int[] inputBitmapPixels = new int[bitmapWidth * bitmapHeight];
        int[] outputBitmapPixels = new int[inputBitmapPixels.length];
        Arrays.fill(outputBitmapPixels, 0x00000000);

        // Copy original bitmap to pixel array
        inputBitmap.getPixels(inputBitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        // Outline width must be at least 1 and odd
        if (outlineWidth < 1) {
            // Even widths are raised by one so the outline is centred on the pixel. For example, 0
            // gives 1 and 4 gives 5.
            outlineWidth = 1;
        } else {
            if ((outlineWidth & 0x00000001) == 0) {
                outlineWidth++;
            }
        }

        final int edgeRadius = outlineWidth / 2;

        // Calculate the weighting matrix: full weight inside the edge radius, decreasing with the distance in the corners
        final double cornerMinDistance = edgeRadius;
        // A corner cell sits exactly at this distance and gets weight 0. For example, radius 2:
        // cell (1,2) is at 2.236 of 2.828, giving weight 53. Radius 1 leaves only the four corners
        // at 0.
        final double cornerMaxDistance = Math.sqrt(2 * cornerMinDistance * cornerMinDistance);
        int[][] weights = new int[2 * edgeRadius + 1][2 * edgeRadius + 1];

        for (int y = -edgeRadius; y <= edgeRadius; y++) {
            for (int x = -edgeRadius; x <= edgeRadius; x++) {
                final double distance = Math.sqrt(x * x + y * y);
                final double factor = (distance <= edgeRadius) ? 1.0 : 1.0 - (distance / cornerMaxDistance);

                weights[edgeRadius + y][edgeRadius + x] = (int) (factor * 255.0);
            }
        }

        // The outermost rows and columns are skipped, so the neighbour reads below stay inside the
        // array.
        for (int y = 1; y < bitmapHeight - 1; y++) {
            for (int x = 1; x < bitmapWidth - 1; x++) {
                final int pixelIndex = y * bitmapWidth + x;
                final int pixelAlpha = ((inputBitmapPixels[pixelIndex] >> 24) & 0xff);

                // For a previously transparent pixel (pixel alpha < alphaThreshold)
                if (pixelAlpha < alphaThreshold) {
                    // If pixels to the left and right are opaque enough (pixel alpha >= alphaThreshold), draw outer edge
                    final int alpha2 = (((inputBitmapPixels[pixelIndex - 1] | inputBitmapPixels[pixelIndex + 1]) & 0xff000000) >> 24) & 0xff;

                    if (alpha2 >= alphaThreshold) {
                        // Left/right pixel alpha is ok, add the outline
                        drawOutlinePixels(outputBitmapPixels, weights, bitmapWidth, bitmapHeight, x, y, outlineWidth, outlineColor);
                    } else {

                        // If 'above' pixels are opaque enough (pixel alpha >= alphaThreshold), draw outer edge
                        final int line1Index = pixelIndex - bitmapWidth - 1;
                        final int alpha3 = (((inputBitmapPixels[line1Index] | inputBitmapPixels[line1Index + 1] | inputBitmapPixels[line1Index + 2]) & 0xff000000) >> 24) & 0xff;

                        if (alpha3 >= alphaThreshold) {
                            // Above pixel alpha is ok, add the outline
                            drawOutlinePixels(outputBitmapPixels, weights, bitmapWidth, bitmapHeight, x, y, outlineWidth, outlineColor);
                        } else {
                            // If 'below' pixels are opaque enough (pixel alpha >= alphaThreshold), draw outer edge
                            final int line3Index = pixelIndex + bitmapWidth;
                            final int alpha4 = (((inputBitmapPixels[line3Index - 1] | inputBitmapPixels[line3Index] | inputBitmapPixels[line3Index + 1]) & 0xff000000) >> 24) & 0xff;

                            if (alpha4 >= alphaThreshold) {
                                // Below pixel alpha is ok, add the outline
                                drawOutlinePixels(outputBitmapPixels, weights, bitmapWidth, bitmapHeight, x, y, outlineWidth, outlineColor);
                            }
                        }
                    }
                }
            }
        }

        // The outline is built in its own buffer so that newly drawn outline pixels do not trigger
        // further outlines in the scan.
        Bitmap outlineBitmap = Bitmap.createBitmap(outputBitmapPixels, 0, bitmapWidth, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        canvas.drawBitmap(inputBitmap, 0.0f, 0.0f, null);
        // The outline is drawn over the original, so it may cover opaque pixels within the edge
        // radius.
        canvas.drawBitmap(outlineBitmap, 0.0f, 0.0f, null);

        return outputBitmap;
    }

    private static void drawOutlinePixels(int[] outputBitmapPixels, int[][] weights, int bitmapWidth, int bitmapHeight, int centerX, int centerY, int outlineWidth,
                                          int outlineColor) {
        int startX = centerX - outlineWidth / 2;
        int endX = centerX + outlineWidth / 2;
        int startY = centerY - outlineWidth / 2;
        int endY = centerY + outlineWidth / 2;

        // Do not exceed the bitmap region
        if (startX < 0) {
            startX = 0;
        }

        if (endX >= bitmapWidth) {
            endX = bitmapWidth - 1;
        }

        if (startX >= bitmapWidth) {
            return;
        }

        if (endX < 0) {
            return;
        }

        if (startY < 0) {
            startY = 0;
        }

        if (endY >= bitmapHeight) {
            endY = bitmapHeight - 1;
        }

        if (startY >= bitmapHeight) {
            return;
        }

        if (endY < 0) {
            return;
        }

        // Weights from overlapping stamps add up in alpha, capped at 255.
        final int fixedOutlineColor = outlineColor & 0x00ffffff;    // RGB only, alpha is taken from the weights

        for (int y = startY, arrayY = startY * bitmapWidth, indY = startY - (centerY - outlineWidth / 2); y <= endY; y++, arrayY += bitmapWidth, indY++) {
            for (int x = startX, indX = startX - (centerX - outlineWidth / 2); x <= endX; x++, indX++) {
                int index = arrayY + x;

                // Get alpha of existing pixel
                int originalColorAlpha = (outputBitmapPixels[index] >> 24) & 0xff;

                // Add alpha to it by the weight
                int newAlpha = originalColorAlpha + weights[indX][indY];

                if (newAlpha > 255) {
                    newAlpha = 255;
                }

                // Add the border color replacing original color but with the new computed alpha
                outputBitmapPixels[index] = (newAlpha << 24) | fixedOutlineColor;
            }
        }
    }

    /*
      Returns the status bar height in pixels for a specified activity
     */

    public static int getStatusBarHeight(@NonNull Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();

        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(rect);

            // The top of the visible display frame. It is 0 when the activity has no window.
            return rect.top;
        }

        return 0;
    }

    /*
     *  Scrolls a ScrollView so that the specified child view is vertically centered
     */

    public static void centerViewInScrollView(@NonNull ScrollView scrollView, @NonNull View view) {
        // For example, a child at top 800 with height 100 in a 600px ScrollView scrolls to 800 -
        // 300 + 50 = 550.
        scrollView.smoothScrollTo(0, view.getTop() - scrollView.getHeight() / 2 + view.getHeight() / 2);
    }

    /*
     *  Scrolls a ScrollView so that the specified child view is vertically aligned at its top
     */

    public static void alignViewAtTopOfScrollView(@NonNull ScrollView scrollView, @NonNull View view) {
        scrollView.smoothScrollTo(0, view.getTop());
    }

    /*
      Shakes a view a few times
     */

    public static void shakeView(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);

        animation.setDuration(500);
        // Five sine cycles in 500ms, so the view swings between -10 and +10 px every 100ms and
        // ends where it started.
        animation.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(animation);
    }
}
