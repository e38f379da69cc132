/*
 * Three levels of network connectivity, from none through a captive portal to connected.
 */
package ch.quaberen.mobile.android.sdk.utils.enumeration;

public enum InternetState {
    DISCONNECTED, CAPTIVE_PORTAL, CONNECTED
}
