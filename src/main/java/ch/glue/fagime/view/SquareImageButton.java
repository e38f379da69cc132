/*
 * Image button that lets the superclass measure normally and then forces its height to equal the
 * measured width.
 */
package ch.glue.fagime.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * This ImageButton keeps its aspect ratio (1:1) and uses its measured width as its height.
 */
public class SquareImageButton extends AppCompatImageButton {
    public SquareImageButton(Context context) {
        super(context);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        // The height spec is ignored here: a width of 48 px gives 48 x 48 even if the parent
        // allowed less height.
        setMeasuredDimension(width, width);
    }
}
