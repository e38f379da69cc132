/*
 * Static checks and launchers for the device lock screen and fingerprint hardware, built on
 * KeyguardManager and FingerprintManagerCompat. ScreenLockActivity calls showLockScreen and
 * receives the result by request code in its onActivityResult.
 */
package ch.sbb.spc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

class ScreenLockHelper {
    /**
     * Lowest SDK level that has KeyguardManager.createConfirmDeviceCredentialIntent, which
     * showLockScreen calls.
     */
    public static final int ANDROID_API_LEVEL_21 = 21;

    private ScreenLockHelper() {
        //no instance
    }

    public static boolean isScreenLockSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True only when a PIN, pattern or password secures the keyguard.
        return keyguardManager.isKeyguardSecure();
    }

    public static boolean isScreenLockRequestSupported() {
        return Build.VERSION.SDK_INT >= ANDROID_API_LEVEL_21;
    }

    @TargetApi(ANDROID_API_LEVEL_21)
    public static boolean showLockScreen(Activity activity, int screenLockIntentRequest, String title) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The title comes from a string resource, and the caller's text becomes the description.
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(activity.getString(R.string.screen_lock_title), title);
        // No intent is returned when no secure lock is set, so the caller must handle a false
        // result.
        if (intent != null) {
            // Show the confirmation activity.
            activity.startActivityForResult(intent, screenLockIntentRequest);
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasFingerprintPermisson(Context context) {
        int permissionCheck = 0;
        // Below API 23 the check is skipped and 0 equals PERMISSION_GRANTED, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        }
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isFingerprintSet(Context context) {
        // A true result needs both fingerprint hardware and at least one enrolled fingerprint.
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (fingerprintManager != null) {
            if (!fingerprintManager.isHardwareDetected()) {
                return false;
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return false;
            }

            return true;
        }
        return false;
    }

}
