/*
 * Draws a framed square: a solid outer rectangle in the border color and, drawn over it, an inner
 * rectangle inset by about one density-independent pixel and filled with a vertical gradient. The
 * setters only store colors. The rectangles and the gradient shader are built in onSizeChanged,
 * because the gradient spans the view height, which is 0 until layout.
 */
package ch.glue.fagime.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import ch.glue.fagime.R;
import ch.glue.fagime.util.GraphicsHelper;

public class SquareView extends View {
	
	private RectF outer;
	private RectF inner;
	private float radius;
	
	private float scale;
	
	private int backgroundStartColor;
	private int backgroundEndColor;
	
	private Paint backgroundPaint;
	private Paint borderPaint;
	
	public SquareView(Context context) {
		super(context);
		init();
	}

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	/**
	 * The paints must exist before setDefaultColors runs, because setBorderColor writes into
	 * borderPaint. The height is still 0 here, so no background shader is created yet.
	 */
	private void init() {
		borderPaint = new Paint();
	    borderPaint.setAntiAlias(true);
	    borderPaint.setStyle(Paint.Style.FILL);
	    backgroundPaint = new Paint();
	    backgroundPaint.setAntiAlias(true);
	    backgroundPaint.setStyle(Paint.Style.FILL);
	    outer = new RectF();
	    inner = new RectF();
	    scale = getResources().getDisplayMetrics().density;
	    setDefaultColors();
	}

	/**
	 * Does not call View's version. The color becomes both gradient ends, which gives the inner
	 * rectangle a uniform fill instead of setting a view background.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		backgroundStartColor = backgroundColor;
		backgroundEndColor = backgroundColor;
		updateBackgroundPaint();
	}	

	/**
	 * While the height is 0 (before layout) nothing happens, and any earlier shader stays in
	 * place.
	 */
	protected void updateBackgroundPaint() {
		int h = getHeight();
		if (h > 0) {
			LinearGradient secondGradient = new LinearGradient(0, 0, 0, h, backgroundStartColor, backgroundEndColor, Shader.TileMode.CLAMP);
			backgroundPaint.setShader(secondGradient);
		}
	}
	
	public void setBorderColor(int borderColor) {
		
		// Colors that the helper reports as transparent become white, which keeps the frame
		// visible.
		if (GraphicsHelper.isTransparentColor(borderColor, 8)) {
			borderColor = Color.WHITE;
		}
		
		borderPaint.setColor(borderColor);
	}
	
	public void setDefaultColors() {
		setBackgroundColor(getResources().getColor(R.color.fg_pin_color));
		setBorderColor(Color.WHITE);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// borderWidth is how much taller than wide the view is. For a square it is 0, so outer
		// covers the whole view.
		int borderWidth = (h - w);
		// Rounds the density to whole pixels. At density 2.0, (int)(2.5) = 2, so a 40x40 view gets
		// outer (0,0,40,40) and inner (2,2,38,38), a 2-pixel frame.
		int baseBorderWidth = (int) ((scale * 1.0f) + 0.5f);
		int padding = baseBorderWidth + borderWidth;
		
		outer.set(borderWidth, borderWidth, w - borderWidth, h - borderWidth);
		inner.set(padding, padding, w - padding, h - padding);
		
		radius = 0.0f;
		
		updateBackgroundPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawRoundRect(outer, radius, radius, borderPaint);
		canvas.drawRoundRect(inner, radius, radius, backgroundPaint);
	}
}
