package ch.glue.fagime.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener the height of the soft keyboard, 0 when it is closed: the part of the window
 * that the visible frame leaves out at the bottom.
 */
public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface Listener {
        void onKeyboardHeightChanged(int keyboardHeight);
    }

    private final Activity activity;
    private Listener listener;
    private View rootView;
    private int keyboardHeight;

    public KeyboardObserver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts observing; call it once the activity's views are laid out.
     */
    public void start() {
        if (rootView == null) {
            rootView = activity.getWindow().getDecorView();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void setKeyboardHeightObserver(Listener listener) {
        this.listener = listener;
    }

    public void close() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            rootView = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int height = Math.max(0, rootView.getRootView().getHeight() - visible.bottom);
        if (height != keyboardHeight) {
            keyboardHeight = height;
            if (listener != null) {
                listener.onKeyboardHeightChanged(height);
            }
        }
    }
}
