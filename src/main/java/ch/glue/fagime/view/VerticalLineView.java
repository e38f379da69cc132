/*
 * Draws a vertical line down the horizontal center of the view and, optionally, a row of filled
 * dots spaced evenly along it; the line can be dashed. The constructor reads all styling from XML
 * attributes once. It builds one non-anti-aliased stroke paint for the line and one anti-aliased
 * fill paint for the dots, both in the same color. onDraw rebuilds the line path on each pass and
 * places the dots from the current height, dotCount and dotOffset. setDotCount is the only runtime
 * change, and it schedules a redraw.
 */
package ch.glue.fagime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ch.glue.fagime.R;
import ch.glue.fagime.util.GraphicsHelper;

public class VerticalLineView extends View {
    private static final String TAG = "VerticalLineView";

    private final Paint linePaint;
    private final Paint dotPaint;
    /**
     * Reused on every draw; onDraw resets it before adding the single line segment.
     */
    private Path linePath = new Path();

    private boolean dashed;
    private int dotCount;
    private float dotRadius = 1;
    /**
     * Whole pixels; added to the height when spacing the dots and, in the crowded case, to the
     * first dot's y position.
     */
    private int dotOffset;
    private float dashLength;
    private float spaceLength;

    public VerticalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.VerticalLineView, 0, 0);
        float strokeWidth = 0;
        int color = Color.BLACK;
        try {
            dashed = a.getBoolean(R.styleable.VerticalLineView_dashed, false);
            dashLength = a.getDimension(R.styleable.VerticalLineView_dashLength, 0);
            spaceLength = a.getDimension(R.styleable.VerticalLineView_spaceLength, 0);
            strokeWidth = a.getDimension(R.styleable.VerticalLineView_strokeWidth, 1);
            strokeWidth = Math.max(strokeWidth, 0);
            dotCount = a.getInteger(R.styleable.VerticalLineView_dotCount, 0);
            dotCount = Math.max(dotCount, 0);
            dotRadius = a.getDimension(R.styleable.VerticalLineView_dotRadius, 0);
            dotRadius = Math.max(dotRadius, 0);
            // Negative offsets clamp to 0, and adding 0.5 before the int cast rounds to the
            // nearest pixel, e.g. 3.6 becomes 4.
            dotOffset = (int) (Math.max(a.getDimension(R.styleable.VerticalLineView_dotOffset, 0), 0) + 0.5f);
            color = a.getColor(R.styleable.VerticalLineView_color, Color.BLACK);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws; the paints
            // below use only the values already copied out.
            a.recycle();
        }

        int strokeW = GraphicsHelper.toPxRounded(getContext(), strokeWidth);

        linePaint = new Paint();
        linePaint.setColor(color);
        linePaint.setAntiAlias(false);
        linePaint.setDither(false);
        linePaint.setStrokeWidth(strokeW);
        linePaint.setStyle(Paint.Style.STROKE);
        if (dashed) {
            // The intervals alternate dash and gap lengths from the attributes with phase 0;
            // without dashed the line is solid and both lengths go unused.
            linePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, spaceLength}, 0));
        }
        dotPaint = new Paint();
        dotPaint.setColor(color);
        dotPaint.setAntiAlias(true);
        dotPaint.setDither(false);
        dotPaint.setStrokeWidth(1);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public void setDotCount(int dotCount) {
        // Negative counts clamp to 0, which makes onDraw skip the dots entirely.
        this.dotCount = Math.max(dotCount, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        linePath.reset();
        linePath.moveTo(centerX, 0);
        linePath.lineTo(centerX, getHeight());
        canvas.drawPath(linePath, linePaint);

        if (dotCount > 0) {
            float dotOffsetY;
            int totalDotHeight = getHeight() + dotOffset;
            // This is integer division, so the remainder is dropped: height 103, offset 0 and 3
            // dots give 103 / 4 = 25, placing dots at 25, 50 and 75.
            float dotDistance = totalDotHeight / (dotCount + 1);
            // Example: height 20, offset 0, radius 6 and 3 dots give 20 / 4 = 5, which is below 6,
            // so the spacing becomes (20 - 12 - 2) / 4 = 1.5 with the first dot at 6, putting dots
            // at 6, 7.5 and 9.
            if (dotDistance < dotRadius + dotOffset) {
                // Dots would not fit: squeeze them and start below the offset
                dotDistance = (getHeight() + dotOffset - dotRadius * 2 - 2) / (dotCount + 1);
                dotOffsetY = dotRadius + dotOffset;
            } else {
                dotOffsetY = dotDistance;
            }
            for (int i = 0; i < dotCount; i++) {
                canvas.drawCircle(centerX, i * dotDistance + dotOffsetY, dotRadius, dotPaint);
            }
        }
    }

}
