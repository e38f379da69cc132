package ch.datatrans.payment.android;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Whether a browser that offers custom tabs is installed, to open pages outside the app.
 */
final class CustomTabsAvailabilityChecker {

    private CustomTabsAvailabilityChecker() {
    }

    static boolean isAvailable(Context context) {
        return CustomTabsClient.getPackageName(context, null) != null;
    }
}
