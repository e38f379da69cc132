/*
 * Two checks for the widget, each of which gives false when its system service is missing.
 */
package ch.glue.android.mezi.core.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

/**
 * Whether the widget may fetch now: a network connection, and a device in use (screen on).
 */
final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    static boolean isDeviceInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the device is awake for the user, typically with the screen
        // on.
        return powerManager != null && powerManager.isInteractive();
    }
}
