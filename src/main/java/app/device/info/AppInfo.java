/*
 * Reads the app's package name and its PackageManager version name once, at construction, and
 * returns both through getters.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application's id (its package name) and version name, sent with the library's requests.
 */
public class AppInfo {

    private final String appId;
    private final String appVersion;

    public AppInfo(Context context) {
        this.appId = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(appId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version is left null instead of failing construction, so
            // getAppVersion may return null.
            version = null;
        }
        this.appVersion = version;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
