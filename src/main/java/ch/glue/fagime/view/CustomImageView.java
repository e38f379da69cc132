/*
 * ImageView that clips its drawing to a rounded rectangle covering the whole view. Each
 * constructor sets the corner radius to 10 dp converted to pixels, and onDraw applies the clip
 * before the image is drawn.
 */
package ch.glue.fagime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * We override the onDraw method to show a rounded image
 */
public class CustomImageView extends ImageView {

    // size of corners
    public static float radius = 35.0f;

    public CustomImageView(Context context) {
        super(context);
        radius = CustomImageView.this.dpToPx(10.0);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = CustomImageView.this.dpToPx(10.0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = CustomImageView.this.dpToPx(10.0);
    }

    private int dpToPx(double dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 28 px.
        return (int) (dp * density + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, or the image would be drawn with square
        // corners.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
