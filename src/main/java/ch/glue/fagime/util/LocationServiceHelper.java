/*
 * Reports whether the GPS or the network location provider is enabled, asking the system
 * LocationManager on each call.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

public class LocationServiceHelper {

    public static boolean isGpsProviderEnabled(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager service, the provider counts as disabled.
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    public static boolean isNetworkProviderEnabled(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }
}
