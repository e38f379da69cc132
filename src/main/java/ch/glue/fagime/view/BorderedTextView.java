/*
 * Draws the normal text view and then strokes a rectangle around its edges with a separate paint.
 * That paint starts transparent, so no border shows until setBorderColor supplies a colour and
 * redraws the view.
 */
package ch.glue.fagime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view with a one-pixel border in its own colour, used for line labels whose background
 * colour may match the screen's.
 */
public class BorderedTextView extends AppCompatTextView {

    private final Paint borderPaint = new Paint();

    public BorderedTextView(Context context) {
        this(context, null);
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is one density-independent pixel but never thinner than one physical pixel:
        // density 2.75 gives 2.75 px and density 0.75 gives 1 px.
        borderPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is drawn after the text so that it lies on top of it.
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole line
        // inside the view. For example, a width of 3 gives an inset of 1.5 and a rectangle from
        // 1.5 to width minus 1.5.
        float inset = borderPaint.getStrokeWidth() / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
    }
}
