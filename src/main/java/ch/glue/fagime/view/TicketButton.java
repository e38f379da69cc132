package ch.glue.fagime.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import ch.glue.fagime.R;
import ch.glue.fagime.util.GraphicsHelper;
import ch.glue.fagime.util.Logger;

/**
 * Ticket button that dynamically adjusts layout based on available space:
 *          * Layout 1: Multiline text and ticket icon
 *          * Layout 2: Multiline text without ticket icon
 *          * Layout 3: Singleline text without ticket icon
 */
public class TicketButton extends View {
    private static final String TAG = TicketButton.class.getSimpleName();

    // Text for layout 1 and layout 2
    private static final CharSequence TEXT_MULTI_LINE = "Ticket\nanzeigen";

    // Text for layout 3
    private static final CharSequence TEXT_SINGLE_LINE = "Ticket anzeigen";

    /**
     * Created in onSizeChanged only when the icon is enabled. onDraw reads it whenever iconEnabled
     * is true, so the two must agree.
     */
    private Bitmap iconBitmap;
    /**
     * Built in onSizeChanged. onDraw needs at least one size change to have happened first.
     */
    private StaticLayout staticLayout;
    private Drawable icon;
    private TextPaint textPaint;
    private int intrinsicIconWidth;
    private int intrinsicIconHeight;
    private float textWidth;
    private float textHeight;
    /**
     * Both flags are set on every onMeasure and read by onSizeChanged and onDraw.
     */
    private boolean multiLineTextEnabled;
    private boolean iconEnabled;


    public TicketButton(Context context) {
        super(context);
        init();
    }

    public TicketButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TicketButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Intrinsic icon size is read once and drives every space check in onMeasure.
     */
    private void init() {
        icon = getResources().getDrawable(R.drawable.quaberen_ticket_medium);
        intrinsicIconWidth = icon.getIntrinsicWidth();
        intrinsicIconHeight = icon.getIntrinsicHeight();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(getResources().getColor(R.color.fg_default));
        textPaint.setTextAlign(Paint.Align.LEFT);
        final float defaultTextSizeSp = 16;
        // 16 sp follows the user's font scale. Example: scaledDensity 3 gives 48 px.
        final float defaultTextSizePx = getResources().getDisplayMetrics().scaledDensity * defaultTextSizeSp;
        textPaint.setTextSize(defaultTextSizePx);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int measuredWidth;
        int measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        String widthModeString = "UNSPECIFIED";
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                widthModeString = "AT_MOST";
                break;
            case MeasureSpec.EXACTLY:
                widthModeString = "EXACTLY";
                break;
        }

        String heightModeString = "UNSPECIFIED";
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightModeString = "AT_MOST";
                break;
            case MeasureSpec.EXACTLY:
                heightModeString = "EXACTLY";
                break;
        }

        Logger.d(TAG, "onMeasure(" + widthModeString + " " + widthSize + ", " + heightModeString + " " + heightSize + ")");

        // UNSPECIFIED width/height from the parent is handled as AT_MOST with a limit of 10000px.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Fix case if parent layout provides UNSPECIFIED for width
            widthMode = MeasureSpec.AT_MOST;
            widthModeString = "AT_MOST";
            // 10000 px stands in for an unbounded limit, so the AT_MOST branches below can compare
            // against a finite number. After this step only EXACTLY and AT_MOST remain.
            final int realNeededWidth = 10000;
            Logger.d(TAG, "Changed width mode from UNSPECIFIED " + realNeededWidth + " to " + widthModeString + " " + realNeededWidth);
            widthSize = realNeededWidth;
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // Fix case if parent layout provides UNSPECIFIED for height
            heightMode = MeasureSpec.AT_MOST;
            heightModeString = "AT_MOST";
            final int realNeededHeight = 10000;
            Logger.d(TAG, "Changed height mode from UNSPECIFIED " + realNeededHeight + " to " + heightModeString + " " + realNeededHeight);
            heightSize = realNeededHeight;
        }

        // Use 3 different sub layouts for different sizing:
        // 1)   Larger width and larger height:         multiline text, icon at the bottom right
        // 2)   Smaller width and larger height:        multiline text, no icon
        // 3)   Smaller width and smaller height:       single line text, no icon

        if (widthMode == MeasureSpec.EXACTLY
                && heightMode == MeasureSpec.EXACTLY) {

            // Layout: Entire width and height of parent. Does not wrap content.

            final Point textSize = computeTextSize(widthSize, true);
            // Text is wrapped at the available width, so a narrow width can add lines and raise
            // the needed height.
            final int minWidthForMultiLineTextOnly = textSize.x;
            final int minHeightForMultiLineTextOnly = textSize.y;
            // Only two thirds of the icon width is added because onDraw lets the text overlap the
            // icon's left third. Example: text 100 px and icon 60 px give 100 + 40.2 + 0.5,
            // truncated to 140.
            final int minWidthForMultiLineTextWithIcon = (int) (textSize.x + 0.67f * intrinsicIconWidth + 0.5f);
            final int minHeightForMultiLineTextWithIcon = Math.max(textSize.y, intrinsicIconHeight);

            if (widthSize >= minWidthForMultiLineTextWithIcon && heightSize >= minHeightForMultiLineTextWithIcon) {
                // Layout 1: Multiline text and ticket icon
                multiLineTextEnabled = true;
                iconEnabled = true;
            } else if(widthSize >= minWidthForMultiLineTextOnly && heightSize >= minHeightForMultiLineTextOnly) {
                // Layout 2: Multiline text without ticket icon
                multiLineTextEnabled = true;
                iconEnabled = false;
            } else {
                // layout 3: Singleline text without ticket icon
                multiLineTextEnabled = false;
                iconEnabled = false;
            }

            // With both sizes exact, the checks only choose what is shown. The measured size is
            // always the parent's.
            measuredWidth = widthSize;
            measuredHeight = heightSize;
            Logger.d(TAG, "measuredWidth := available width");
            Logger.d(TAG, "measuredHeight := available height");

        } else if (widthMode == MeasureSpec.EXACTLY
                && heightMode == MeasureSpec.AT_MOST) {

            // Layout: Take full width of parent, height as small as needed.

            measuredWidth = widthSize;
            Logger.d(TAG, "measuredWidth := available width");

            final Point textSize = computeTextSize(widthSize, true);

            final int minHeightForMultiLineTextOnly = textSize.y;
            final int actuallyNeededHeightForEnforcingMultiLineTextAndIconVisible = Math.max(textSize.y, intrinsicIconHeight);

            // Width is fixed. The icon shows when text plus icon fit the width and the taller of
            // text and icon fits.
            if (widthSize >= (int) (textSize.x + 0.67f * intrinsicIconWidth + 0.5f)
                    && heightSize >= actuallyNeededHeightForEnforcingMultiLineTextAndIconVisible) {
                // Layout 1: Enough vertical space for multiline text and ticket icon
                multiLineTextEnabled = true;
                iconEnabled = true;
                measuredHeight = actuallyNeededHeightForEnforcingMultiLineTextAndIconVisible;
                Logger.d(TAG, "measuredHeight := needed height for multi-line label and icon");
            } else if(heightSize >= minHeightForMultiLineTextOnly) {
                // Layout 2: Enough vertical space for Multiline text without ticket icon
                multiLineTextEnabled = true;
                iconEnabled = false;
                measuredHeight = minHeightForMultiLineTextOnly;
                Logger.d(TAG, "measuredHeight := needed height for multi-line label only");
            } else {
                // Layout 3: Not enough vertical space for Multiline text (or text/icon) --> force single line text
                multiLineTextEnabled = false;
                iconEnabled = false;
                Logger.d(TAG, "measuredHeight := needed height for single-line label only");
                // The single-line text is wrapped at the same width, so it can still break onto
                // more lines.
                final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);
                measuredHeight = Math.min(tempTextSizeWithHardcodedSingleLineText.y, heightSize);
            }

        } else if (widthMode == MeasureSpec.AT_MOST
                && heightMode == MeasureSpec.EXACTLY) {

            // Layout: Take full height of parent, width as small as needed.

            final Point textSize = computeTextSize(widthSize, true);

            final int minWidthForMultiLineTextOnly = textSize.x;
            final int minWidthForMultiLineTextWithIcon = (int) (textSize.x + 0.67f * intrinsicIconWidth + 0.5f);

            if (widthSize >= minWidthForMultiLineTextWithIcon) {
                // Layout 1: Enough horizontal space for multiline text and ticket icon
                multiLineTextEnabled = true;
                iconEnabled = true;
                measuredWidth = minWidthForMultiLineTextWithIcon;
                Logger.d(TAG, "measuredWidth := needed width for multi-line label and icon");
            } else if(widthSize >= minWidthForMultiLineTextOnly) {
                // Layout 2: Enough horizontal space for Multiline text without ticket icon
                multiLineTextEnabled = true;
                iconEnabled = false;
                measuredWidth = minWidthForMultiLineTextOnly;
                Logger.d(TAG, "measuredWidth := needed width for multi-line label only");
            } else {
                // Layout 3: Not enough horizontal space for Multiline text (or text/icon) --> force single line text
                final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);
                multiLineTextEnabled = false;
                iconEnabled = false;
                measuredWidth = Math.min(tempTextSizeWithHardcodedSingleLineText.x, widthSize);
                Logger.d(TAG, "measuredWidth := needed width for single-line label only");

            }

            measuredHeight = heightSize;
            Logger.d(TAG, "measuredHeight := available height");

        } else {

            // Layout (AT_MOST width and height): Width and height as small as needed.

            final Point textSize = computeTextSize(widthSize, true);

            // Reached for AT_MOST in both directions, including any direction that was
            // UNSPECIFIED.
            final int minWidthForMultiLineTextOnly = textSize.x;
            final int minHeightForMultiLineTextOnly = textSize.y;
            final int minWidthForMultiLineTextWithIcon = (int) (textSize.x + 0.67f * intrinsicIconWidth + 0.5f);
            final int minHeightForMultiLineTextWithIcon = Math.max(textSize.y, intrinsicIconHeight);

            if (widthSize >= minWidthForMultiLineTextWithIcon) {
                // Enough horizontal space for multiline text and ticket icon
                if(heightSize >= minHeightForMultiLineTextWithIcon) {
                    // Layout 1: Enough horizontal and vertical space for multiline text and ticket icon
                    multiLineTextEnabled = true;
                    iconEnabled = true;

                    measuredWidth = minWidthForMultiLineTextWithIcon;
                    measuredHeight = minHeightForMultiLineTextWithIcon;

                    Logger.d(TAG, "measuredWidth := needed width for multi-line label and icon");
                    Logger.d(TAG, "measuredHeight := needed height for multi-line label and icon");
                } else if(heightSize >= minHeightForMultiLineTextOnly) {
                    // Layout 2: Enough vertical space for multiline text, but not for the icon
                    multiLineTextEnabled = true;
                    iconEnabled = false;

                    // Width keeps the icon allowance here even though the icon is hidden.
                    measuredWidth = minWidthForMultiLineTextWithIcon;
                    measuredHeight = minHeightForMultiLineTextOnly;

                    Logger.d(TAG, "measuredWidth := needed width for multi-line label and icon");
                    Logger.d(TAG, "measuredHeight := needed height for multi-line label only");
                } else {
                    // layout 3: Not enough vertical space for multiline text
                    multiLineTextEnabled = false;
                    iconEnabled = false;

                    // Container could be smaller than needed for hardcoded single line text --> ensure view has the correct size by computing min() on them.
                    final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);

                    // Clamping to the limits means the view never exceeds them. If heightSize is
                    // below one line, the text is cut off.
                    measuredWidth = Math.min(tempTextSizeWithHardcodedSingleLineText.x, widthSize);
                    measuredHeight = Math.min(tempTextSizeWithHardcodedSingleLineText.y, heightSize);

                    Logger.d(TAG, "measuredWidth := min(needed width for single-line label only, available width)" );
                    Logger.d(TAG, "measuredHeight := min(needed height for single-line label only, available height)");
                }
            } else if (widthSize >= minWidthForMultiLineTextOnly) {
                // Enough space for multiline text (maybe without icon)
                if (heightSize >= minHeightForMultiLineTextOnly) {
                    // Layout 2: Enough space to show multiline text without ticket icon
                    multiLineTextEnabled = true;
                    iconEnabled = false;

                    measuredWidth = minWidthForMultiLineTextOnly;
                    measuredHeight = minHeightForMultiLineTextOnly;

                    Logger.d(TAG, "measuredWidth := needed width for multi-line label only");
                    Logger.d(TAG, "measuredHeight := needed height for multi-line label only");
                } else {
                    // Layout 3: Not enough vertical space to show text multi-line. Force single-line
                    multiLineTextEnabled = false;
                    iconEnabled = false;

                    // Container could be smaller than needed for hardcoded single line text --> ensure view has the correct size by computing min() on them.
                    final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);

                    measuredWidth = Math.min(tempTextSizeWithHardcodedSingleLineText.x, widthSize);
                    measuredHeight = Math.min(tempTextSizeWithHardcodedSingleLineText.y, heightSize);

                    Logger.d(TAG, "measuredWidth := min(needed width for single-line label only, available width)" );
                    Logger.d(TAG, "measuredHeight := min(needed height for single-line label only, available height)");
                }
            } else { // (widthSize < minWidthForMultiLineTextOnly)
                // layout 3: Not enough horizontal space for multiline text, even without icon. Force single-line.
                if (heightSize >= minHeightForMultiLineTextOnly) {
                    multiLineTextEnabled = false;
                    iconEnabled = false;

                    // Container could be smaller than needed for hardcoded single line text --> ensure view has the correct size by computing min() on them.
                    final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);

                    measuredWidth = Math.min(tempTextSizeWithHardcodedSingleLineText.x, widthSize);
                    measuredHeight = Math.min(tempTextSizeWithHardcodedSingleLineText.y, heightSize);

                    Logger.d(TAG, "measuredWidth := min(needed width for single-line label only, available width)" );
                    Logger.d(TAG, "measuredHeight := min(needed height for single-line label only, available height)");
                } else {
                    // Layout 3: No chance to render multi-line text --> force single-line.
                    multiLineTextEnabled = false;
                    iconEnabled = false;

                    // Container could be smaller than needed for hardcoded single line text --> ensure view has the correct size by computing min() on them.
                    final Point tempTextSizeWithHardcodedSingleLineText = computeTextSize(widthSize, false);

                    measuredWidth = Math.min(tempTextSizeWithHardcodedSingleLineText.x, widthSize);
                    measuredHeight = Math.min(tempTextSizeWithHardcodedSingleLineText.y, heightSize);

                    Logger.d(TAG, "measuredWidth := min(needed width for single-line label only, available width)" );
                    Logger.d(TAG, "measuredHeight := min(needed height for single-line label only, available height)");
                }
            }
        }

        Logger.d(TAG, "multiLineTextEnabled = " + multiLineTextEnabled + ", iconEnabled = " + iconEnabled);
        Logger.d(TAG, "setMeasuredDimension(" + measuredWidth + ", " + measuredHeight + ")");

        // Always only call setMeasuredDimension once at the end!
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d(TAG, "onSizeChanged(w = " + oldw + " --> " + w + ", h = " + oldh + " --> " + h + ")");

        super.onSizeChanged(w, h, oldw, oldh);
        // The text layout and the icon bitmap are rebuilt only when the size changes. They use the
        // flags chosen by the preceding onMeasure.
        if (w != oldw || h != oldh) {
            final CharSequence text = multiLineTextEnabled ? TEXT_MULTI_LINE : TEXT_SINGLE_LINE;
            // Wrapped at the actual width w. textWidth is the widest line, so onDraw can
            // right-align the block.
            staticLayout = new StaticLayout(text, 0, text.length(), textPaint, w,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            textHeight = staticLayout.getHeight();
            textWidth = 0;
            for (int i = 0; i < staticLayout.getLineCount(); i++) {
                textWidth = Math.max(textWidth, staticLayout.getLineWidth(i));
            }
            Logger.d(TAG, "Created StaticLayout for " + (multiLineTextEnabled ? "multi-line" : "single-line") + " text with size " + textWidth + " x " + textHeight);

            Point bitmapSize = computeIconSize(w, h);

            // The previous bitmap is recycled before a new one may replace it.
            if (iconBitmap != null) {
                iconBitmap.recycle();
            }
            if (iconEnabled) {
                iconBitmap = GraphicsHelper.createBitmapFromDrawable(icon, bitmapSize.x, bitmapSize.y);
                Logger.d(TAG, "Created icon bitmap with size " + iconBitmap.getWidth() + " x " + iconBitmap.getHeight());
            } else {
                Logger.d(TAG, "Not created icon bitmap");
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logger.d(TAG, "Canvas size = " + canvas.getWidth() + " x " + canvas.getHeight());
        int iconWidth = 0;
        if (iconEnabled) {
            iconWidth = iconBitmap.getWidth();
            int iconHeight = iconBitmap.getHeight();
            // The icon is anchored to the bottom right corner.
            float iconLeft = getWidth() - iconWidth;
            float iconTop = getHeight() - iconHeight;
            canvas.drawBitmap(iconBitmap, iconLeft,  iconTop, null);
        }

        // The text block is aligned to the bottom right. With the icon shown, it shifts left by
        // two thirds of the icon width. Example: width 200, icon 60 and text 100 give a left edge
        // of 200 - 40.2 - 100 = 59.8.
        float textLeft = getWidth() - (iconWidth * 0.67f) - textWidth;
        float textTop = getHeight() - textHeight;
        // save and restore undo the translation for anything drawn later.
        canvas.save();
        canvas.translate(textLeft, textTop);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Fits the icon into maxWidth x maxHeight, keeping its aspect ratio and never scaling up. A
     * factor of 0 (a zero size) is replaced by 1, so a zero-size view gets the full intrinsic size
     * instead of an empty bitmap. Example: limits 30 x 100 with intrinsic 60 x 80 give min(0.5, 1)
     * = 0.5, so the icon is 30 x 40.
     */
    private Point computeIconSize(int maxWidth, int maxHeight) {
        // Prepare computing of iconBitmapSize.
        float horizontalScaleFactor = (float) maxWidth / (float) intrinsicIconWidth;
        horizontalScaleFactor = Math.max(Math.min(horizontalScaleFactor, 1), 0);
        if (horizontalScaleFactor == 0) {
            horizontalScaleFactor = 1;
        }
        float verticalScaleFactor = (float) maxHeight / (float) intrinsicIconHeight;
        verticalScaleFactor = Math.max(Math.min(verticalScaleFactor, 1), 0);
        if (verticalScaleFactor == 0) {
            verticalScaleFactor = 1;
        }

        float finalScaleFactor = Math.min(horizontalScaleFactor , verticalScaleFactor);

        int iconBitmapWidth = (int) (intrinsicIconWidth * finalScaleFactor);
        int iconBitmapHeight = (int) (intrinsicIconHeight * finalScaleFactor);

        return new Point(iconBitmapWidth, iconBitmapHeight);
    }

    /**
     * Uses the same wrapping as onSizeChanged, so the measured size matches what is drawn. The
     * width is rounded up to whole pixels.
     */
    private Point computeTextSize(int maxWidth, boolean withMultiLine) {
        final CharSequence text = withMultiLine ? TEXT_MULTI_LINE : TEXT_SINGLE_LINE;
        final StaticLayout tempStaticLayout = new StaticLayout(text, 0, text.length(), textPaint, maxWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        final int tempTextHeight = tempStaticLayout.getHeight();
        float tempTextWidth = 0;
        for (int i = 0; i < tempStaticLayout.getLineCount(); i++) {
            tempTextWidth = Math.max(tempTextWidth, tempStaticLayout.getLineWidth(i));
        }
        Logger.d(TAG, "textSize = " + tempTextWidth + " x " + tempTextHeight);
        return new Point( (int) Math.ceil(tempTextWidth) , tempTextHeight);
    }

}
