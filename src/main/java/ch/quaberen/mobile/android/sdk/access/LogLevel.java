package ch.quaberen.mobile.android.sdk.access;

/**
 * Level of logging used by the SDK.
 */
public enum LogLevel {
    /**
     * The only two levels; SDKConfiguration holds the one chosen.
     */
    DEBUG, DEAFULT
}
