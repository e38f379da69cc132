/*
 * Shows a count over another view. It starts GONE, so it takes no layout space, until show is
 * called. show can fade it in over 200 ms and hide takes it out of the layout again, while the
 * count is read back by parsing the text the view displays.
 */
package ch.glue.fagime.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small count shown on top of a button; hidden until shown.
 */
public class BadgeView extends AppCompatTextView {

    private static final long FADE_MILLIS = 200L;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        // Visibility is set before the animation starts, otherwise the fade would run on a view
        // that is not drawn.
        setVisibility(View.VISIBLE);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_MILLIS);
            startAnimation(fadeIn);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The count the badge shows, 0 when it shows none.
     */
    public int getCount() {
        // Whitespace is trimmed first, so " 3 " gives 3, while empty text or text such as "3+"
        // fails to parse and gives 0.
        try {
            return Integer.parseInt(getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
