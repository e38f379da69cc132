package ch.sbb.spc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the device and the app that the requests carry, and the user's choice to use the
 * default browser when no custom tab browser is usable.
 */
final class DeviceTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceTools.class);

    private static final String DEFAULT_BROWSER_USAGE_ACCEPTED = "default_browser_usage_accepted";

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/system/bin/.ext/su", "/system/sd/xbin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    /**
     * Answer of an alert with a positive and a negative button.
     */
    interface AlertListener {
        void onAlertResult(String action, boolean isPositive);
    }

    private DeviceTools() {
        //no instance
    }

    static boolean isDefaultBrowserUsageAccepted(Context context) {
        return context.getSharedPreferences(Store.PREFS_STORAGE, Context.MODE_PRIVATE)
                .getBoolean(DEFAULT_BROWSER_USAGE_ACCEPTED, false);
    }

    static void setDefaultBrowserUsageAccepted(Context context, boolean accepted) {
        context.getSharedPreferences(Store.PREFS_STORAGE, Context.MODE_PRIVATE).edit()
                .putBoolean(DEFAULT_BROWSER_USAGE_ACCEPTED, accepted).apply();
    }

    /**
     * The version code of the app, 0 if the package manager does not know it.
     */
    static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.error("version code not found: message: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The app's label as the launcher shows it.
     */
    static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Maker and model, e.g. "Google Pixel 7"; the model alone when it already names the maker.
     */
    static String getDeviceName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null || manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * True on a build signed with test keys or when an su binary is present.
     */
    static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    static boolean isRunningInEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
