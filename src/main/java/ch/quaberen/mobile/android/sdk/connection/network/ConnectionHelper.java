package ch.quaberen.mobile.android.sdk.connection.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks shared by the network receivers.
 */
public class ConnectionHelper {

    /**
     * No active network, or an active network that is not connected, counts as offline.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo == null || !netInfo.isConnected();
    }
}
