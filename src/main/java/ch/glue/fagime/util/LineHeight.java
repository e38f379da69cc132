package ch.glue.fagime.util;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Gives the spanned lines a fixed height in pixels, centred on the text.
 */
public class LineHeight implements LineHeightSpan {

    private final int height;

    public LineHeight(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        int textHeight = fm.descent - fm.ascent;
        int extra = height - textHeight;
        fm.ascent -= extra / 2;
        fm.descent += extra - extra / 2;
        fm.top = fm.ascent;
        fm.bottom = fm.descent;
    }
}
