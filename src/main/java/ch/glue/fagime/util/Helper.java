/*
 * Static helpers for screens, widgets and background tasks. getLastKnownLocation checks the
 * location permission, asks every enabled provider for its last fix and returns the newest as a
 * LatLng. The two widget helpers write a reason into a RemoteViews text view when the device
 * explains a missing answer, and otherwise leave the text unchanged. The remaining methods wrap
 * single platform calls: keyboard, default preferences, package info, Android ID and browser
 * intents.
 */
package ch.glue.fagime.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ch.glue.fagime.R;
import ch.glue.fagime.model.QLocation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Small tasks that screens, widgets and tasks share: location, keyboard, preferences, app values.
 */
public final class Helper {

    private static final String TAG = "Helper";

    private Helper() {
    }

    /**
     * The newest last known position of the device's location providers, or null without one (or
     * without the location permission).
     */
    @Nullable
    public static LatLng getLastKnownLocation(Context context) {
        // Either fine or coarse permission is enough; without both the method returns null before
        // it asks the LocationManager.
        if (context == null
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        // Only enabled providers are listed. Fixes are compared by their time alone, not their
        // accuracy: a GPS fix from time 1000 loses to a network fix from time 2000.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // A provider can still refuse even though a permission was granted, such as GPS
                // when only coarse access is granted; the failure is logged and the remaining
                // providers are still tried.
                Logger.w(TAG, "No access to the last location of " + provider, e);
            }
        }
        // Only latitude and longitude are kept; accuracy, altitude and time are dropped.
        return newest != null ? new LatLng(newest.getLatitude(), newest.getLongitude()) : null;
    }

    public static void closeKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void openKeyboard(View view) {
        if (view != null) {
            // Focus comes first because the input method shows the keyboard for the focused view.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        // The app's default preferences file, which every caller of this method shares.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The location's name as the text fields show it: trimmed, with single spaces; "" for none.
     */
    public static String getNormalizedLocationName(@Nullable QLocation location) {
        // \s+ also matches tabs and line breaks, so "  Bern \t Bahnhof " becomes "Bern Bahnhof".
        return location != null ? location.getName().trim().replaceAll("\\s+", " ") : "";
    }

    public static boolean isEmailValid(@Nullable String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    @Nullable
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "No package info", e);
            return null;
        }
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAndroidId(Context context) {
        return Device.AndroidId(context);
    }

    public static void openWebBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed to start an activity from a context that is not an activity, such as a widget or
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Tells in the widget's text view why there is no answer, where the device is the reason:
     * power saving, background data restricted, or no connection. Otherwise the text stays.
     */
    public static void updateTextViewIfPowerSavingOrNoBackgroundDataOrNoConnection(Context context, RemoteViews views, int textViewId) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once before the checks; it is null when there is no active network or no
        // ConnectivityManager.
        NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // The checks run in a fixed order and only the first that applies writes its text: with
        // power saving on and no network, the text shows power saving.
        if (powerManager != null && powerManager.isPowerSaveMode()) {
            views.setTextViewText(textViewId, context.getString(R.string.widget_power_saving));
        } else if (connectivityManager != null
                && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            views.setTextViewText(textViewId, context.getString(R.string.widget_no_background_data));
        } else if (network == null || !network.isConnected()) {
            views.setTextViewText(textViewId, context.getString(R.string.no_network));
        }
    }

    /**
     * Tells in the widget's text view that the device's location is unknown, or too far away for
     * the timetable. Otherwise the text stays.
     */
    public static void updateTextViewIfQueryLocationUnknownOrTooFarAway(Context context, RemoteViews views, int textViewId) {
        LatLng location = getLastKnownLocation(context);
        // Null covers both a missing permission and a missing fix, and both give the same text.
        if (location == null) {
            views.setTextViewText(textViewId, context.getString(R.string.my_location_not_available));
        } else if (MapHelper.isLocationTooFarAway(location)) {
            views.setTextViewText(textViewId, context.getString(R.string.widget_location_too_far_away));
        }
    }
}
