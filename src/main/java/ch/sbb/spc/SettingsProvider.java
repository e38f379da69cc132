/*
 * Saves and loads two settings objects as Gson JSON strings under separate keys in one private
 * SharedPreferences file. Each setter serializes the object and writes it with apply(), which
 * updates the in-memory preferences at once and writes to disk in the background. Each getter
 * reads its key and returns null when nothing has been saved yet, because Gson.fromJson gives null
 * for a null string. SwissPassLoginClient relies on that null to refuse construction.
 */
package ch.sbb.spc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

class SettingsProvider {

    private SettingsProvider() {
        //no instance
    }

    private static final String SWISS_PASS_SETTINGS_PREFS = "swiss-pass-settings-prefs";

    private static final String SWISS_PASS_LOGIN_SETTINGS_JSON = "swiss-pass-login-settings-json";
    private static final String SWISS_PASS_MOBILE_SETTINGS_JSON = "swiss-pass-mobile-settings-json";

    static void setSwissPassLoginSettings(Context context, Settings settings) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String jsonSettings = new Gson().toJson(settings);
        editor.putString(SWISS_PASS_LOGIN_SETTINGS_JSON, jsonSettings);
        editor.apply();
    }

    static Settings getSwissPassLoginSettings(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String jsonSettings = prefs.getString(SWISS_PASS_LOGIN_SETTINGS_JSON, null);
        // Gson fills the fields straight from the JSON, so the stored URLs come back as they were
        // saved and setUrls does not rebuild them.
        return new Gson().fromJson(jsonSettings, Settings.class);
    }

    static void setSwissPassMobileSettings(Context context, SwissPassMobileSettings settings) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String jsonSettings = new Gson().toJson(settings);
        editor.putString(SWISS_PASS_MOBILE_SETTINGS_JSON, jsonSettings);
        editor.apply();
    }

    static SwissPassMobileSettings getSwissPassMobileSettings(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String jsonSettings = prefs.getString(SWISS_PASS_MOBILE_SETTINGS_JSON, null);
        return new Gson().fromJson(jsonSettings, SwissPassMobileSettings.class);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SWISS_PASS_SETTINGS_PREFS, Context.MODE_PRIVATE);
    }
}
