package ch.quaberen.mobile.android.sdk.track;

import android.content.Context;

/**
 * Reads display properties for requests, so the server can size the control ticket's barcode.
 */
public class DisplayDelegate {

    /**
     * The width of the display in pixels, in the current orientation.
     */
    public int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
