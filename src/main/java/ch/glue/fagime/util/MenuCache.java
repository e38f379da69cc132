/*
 * Keeps a list of MenuItem in private SharedPreferences as one string made by ObjectSerializer.
 * set writes it asynchronously through apply, and get reads it back.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;

import ch.glue.fagime.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

public final class MenuCache {

    private static final String SP_NAME = "fg_menu_cache";
    private static final String KEY = "items";
    private static final String TAG = MenuCache.class.getSimpleName();

    public static List<MenuItem> get(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // The "null" default marks a missing key. Any read or deserialization failure is
            // logged and yields an empty list. A stored empty string, which set writes for null
            // data, deserializes to null and is returned as null.
            String value = sp.getString(KEY, "null");
            if (!value.equals("null")) {
                return (List<MenuItem>) ObjectSerializer.deserialize(value);
            }
        } catch (Exception e) {
            Logger.e(TAG, "couldn't get menu cache!", e);
        }
        return new ArrayList<>();
    }

    public static void set(Context context, ArrayList<MenuItem> data) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sp.edit().putString(KEY, ObjectSerializer.serialize(data)).apply();
        } catch (Exception e) {
            Logger.e(TAG, "couldn't set menu cache!", e);
        }
    }
}
