/*
 * Event reporting which location providers are switched on; the constructor logs both flags and
 * keeps them for receivers, which can also ask whether high accuracy is available.
 */
package ch.quaberen.mobile.android.sdk.eventbus;

import ch.quaberen.mobile.android.sdk.logging.Logger;

/**
 * Notifies a change of the location provider settings.
 */
public class LocationSettingsChangedNotification {

    private boolean gpsProviderEnabled;
    private boolean networkProviderEnabled;

    public LocationSettingsChangedNotification(boolean gpsProviderEnabled, boolean networkProviderEnabled) {
        Logger.i("Send LocationSettingsChangedNotification, GPS provider enabled: %b, network provider enabled: %b",
                gpsProviderEnabled,
                networkProviderEnabled);

        this.gpsProviderEnabled = gpsProviderEnabled;
        this.networkProviderEnabled = networkProviderEnabled;
    }

    public boolean isGpsProviderEnabled() {
        return gpsProviderEnabled;
    }

    public boolean isNetworkProviderEnabled() {
        return networkProviderEnabled;
    }

    /**
     * High accuracy needs both providers: GPS on and network on gives true, while GPS on and
     * network off gives false.
     */
    public boolean isHighAccuracyEnabled() {
        return gpsProviderEnabled && networkProviderEnabled;
    }
}
