/*
 * Draws a map pin whose tip points toward a bearing, or a plain dot when the bearing is negative.
 * A border shape filled with borderPaint is drawn first, and a slightly smaller background shape
 * goes on top, leaving a border one density-independent pixel wide. onSizeChanged derives both
 * shapes' rectangles from the view size and rebuilds the vertical gradient, which needs a known
 * height. The color setters only update the paints.
 */
package ch.glue.fagime.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import ch.glue.fagime.R;
import ch.glue.fagime.util.GraphicsHelper;

public class PinView extends View {
	private Paint borderPaint;
	private Paint backgroundPaint;
	private RectF outer;
	private RectF inner;
	private int backgroundStartColor;
	private int backgroundEndColor;
	private float scale;
	private float width;
	private float height;
	private float bearing = 0;

	public PinView(Context context) {
		super(context);
		init();
	}

	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		final Resources r = getResources();
		this.borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Style.FILL);
		this.backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Style.FILL);
		this.outer = new RectF();
		this.inner = new RectF();
		scale = r.getDisplayMetrics().density;
		setDefaultColors();
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// Overrides View.setBackgroundColor, so the view's own background is left alone; both
		// gradient ends get the same color, giving a uniform fill.
		this.backgroundStartColor = backgroundColor;
		this.backgroundEndColor = backgroundColor;
		updateBackgroundPaint();
	}

	public void setBorderColor(int borderColor) {
		// Colors that GraphicsHelper reports as transparent are replaced by white.
		if (GraphicsHelper.isTransparentColor(borderColor, 8)) {
			borderColor = Color.WHITE;
		}
		borderPaint.setColor(borderColor);
	}

	public void setDefaultColors() {
		final Resources r = getResources();
		this.setBackgroundColor(r.getColor(R.color.fg_pin_color));
		this.setBorderColor(Color.WHITE);
	}

	protected void updateBackgroundPaint() {
		int height = getHeight();
		// Before the first layout the height is 0 and no gradient is built; onSizeChanged calls
		// this again once the size is known.
		if (height > 0) {
			LinearGradient gradient = new LinearGradient(0, 0, 0, height,
					backgroundStartColor, backgroundEndColor, Shader.TileMode.CLAMP);
			this.backgroundPaint.setShader(gradient);
		}
	}

	/**
	 * Taken as degrees for canvas.rotate around the circle center; any negative value selects the
	 * circle shape instead of the pin.
	 */
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// One density-independent pixel rounded to whole pixels: density 1.5 gives 1.5 + 0.5 = 2.
		int inset = (int) (1 * scale + 0.5f);
		int borderOffset = inset + (h - w);
		// Both rectangles are inset by h - w on every side. Example: w 40 and h 50 at density 2
		// give outer (10, 10, 30, 40) and, with borderOffset 12, inner (12, 12, 28, 38).
		outer.set(h - w, h - w, w - (h - w), h - (h - w));
		inner.set(borderOffset, borderOffset, w - borderOffset, h - borderOffset);
		updateBackgroundPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float cx = width/2.0f;
		// Center of the round part near the bottom: for w 40 and h 50 it is (20, 30), and the
		// circle radii below come out as 10 and 8.
		float cy = height - cx;

		// save and restore keep the rotation from affecting later drawing on the shared canvas.
		canvas.save();
		if (bearing >= 0) {
			canvas.rotate(bearing, cx, cy);
		}
		// Draw border:
		if (bearing >= 0) {
			drawPin(outer, canvas, borderPaint);
		} else {
			// Negative bearing: a circle whose radius is the distance from the center to the
			// rectangle's left edge.
			float r = cx - this.outer.left;
			canvas.drawCircle(cx, cy, r, borderPaint);
		}
		// Draw background:
		if (bearing >= 0) {
			drawPin(inner, canvas, backgroundPaint);
		} else {
			float r = cx - this.inner.left;
			canvas.drawCircle(cx, cy, r, backgroundPaint);
		}
		canvas.restore();
	}

	private void drawPin(RectF r, Canvas c, Paint p) {
		final float w = r.right - r.left;
		final float h = r.bottom - r.top;
		final float halfWidth = w/2.0f;
		final float centerX = r.left + halfWidth;
		// Top of the bottom half-circle: for the example outer rectangle, w 20 and h 30 give top
		// 10 + (30 - 10) = 30.
		final float top = r.top + (h - halfWidth);
		float dx = w/40f;
		float dy = h/6f;
		// Quadratic variation
		Path path = new Path();
		// The first subpath runs from right to left under a control point at the bottom center,
		// then curves up to the tip at r.top; the second subpath draws the right flank up to the
		// tip. Fill closes each subpath.
		path.moveTo(r.right, top);
		path.quadTo(centerX, r.bottom, r.left, top);
		path.quadTo(r.left + dx, r.top + dy, centerX, r.top);
		final float right = r.right;
		final float controlX = r.right - dx;
		path.moveTo(right, top);
		path.quadTo(controlX, r.top + dy, centerX, r.top);
		c.drawPath(path, p);
		// The half-circle from 0 to 180 degrees sweeps through the bottom of a square w wide that
		// ends at r.bottom, rounding the pin's base.
		c.drawArc(new RectF(r.left, r.bottom - w, r.right, r.bottom), 0f, 180f, false, p);
	}
}
