/*
 * Static accessors for the device values sent with backend requests: the Android ID from the
 * secure settings, manufacturer and model joined by a space, and the OS release string.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device values that the backend requests carry.
 */
public final class Device {

    private Device() {
    }

    public static String AndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String Model() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String OsVersion() {
        return Build.VERSION.RELEASE;
    }
}
