/*
 * Singleton that turns Base64 POI icon data into 80x80 bitmaps. updatePoiIconCache replaces the
 * whole persistent store, a private SharedPreferences file keyed by icon selector plus an update
 * timestamp, and drops the decoded bitmaps. getBitmap checks memory first, then the preferences,
 * decoding and remembering the bitmap on a hit. On a miss it walks the dotted selector back to a
 * shorter prefix already decoded in memory, and finally to a bundled default icon. The public
 * instance methods are synchronized, so the bitmap map and the default bitmap share one lock.
 */
package ch.glue.fagime.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.MyApplication;
import ch.glue.fagime.R;
import ch.glue.fagime.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiIconCache {

    private static final String TAG = "PoiIconCache";

    /**
     * Namespaces the timestamp key, which lives in the same preferences file as the plain selector
     * keys.
     */
    private static final String SP_KEY_PREFIX = MyApplication.class.getPackage().getName() + ".";

    private static final String SP_POI_ICONS_FILE_NAME = "fg_poi_icons";
    private static final String SP_KEY_UPDATE_TIMESTAMP = SP_KEY_PREFIX + "update_timestamp";

    private static final int POI_ICON_WIDTH = 80;
    private static final int POI_ICON_HEIGHT = 80;

    /**
     * Decoded bitmaps by selector. Every entry is recycled and removed whenever the persistent
     * data is replaced.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    private Bitmap defaultBitmap;

    private static PoiIconCache instance;

    /**
     * Lazily creates the single instance. Synchronizing on the class keeps concurrent first calls
     * from creating two instances.
     */
    public static synchronized PoiIconCache instance() {
        if (instance == null) {
            instance = new PoiIconCache();
        }
        return instance;
    }

    private PoiIconCache() {
        // private constructor
    }

    /**
     * Releases the native bitmap memory of every cached bitmap and of the default bitmap.
     */
    @Override
    protected void finalize() throws Throwable {
        for (Bitmap cachedValue : bitmapCache.values()) {
            cachedValue.recycle();
        }
        bitmapCache.clear();
        if (defaultBitmap != null) {
            defaultBitmap.recycle();
            defaultBitmap = null;
        }
        super.finalize();
    }

    public synchronized void updatePoiIconCache(@NonNull Context context, @Nullable List<PoiIcon> poiIcons) {
        Logger.d(TAG, "Updating POI icon cache: " + (poiIcons != null ? "Cache will hold " + poiIcons.size() + " icon(s)" : "Clearing only"));
        SharedPreferences.Editor prefs = getSharedPreferences(context).edit();
        // clear() runs in the same editor as the puts, so selectors missing from the new list
        // disappear. A null list only clears and still stamps the time.
        prefs.clear();
        if (poiIcons != null) {
            for (PoiIcon poiIcon : poiIcons) {
                prefs.putString(poiIcon.getIconSelector(), poiIcon.getBase64String());
            }
        }
        // The timestamp is written on every update, including a clear-only one, so
        // getCacheUpdateTimestamp reflects the last refresh.
        prefs.putLong(SP_KEY_UPDATE_TIMESTAMP, System.currentTimeMillis());
        prefs.apply();

        // Bitmaps from the old data are recycled here. Callers should therefore not keep a bitmap
        // from getBitmap across an update.
        for (Bitmap cachedValue : bitmapCache.values()) {
            cachedValue.recycle();
        }
        bitmapCache.clear();
    }

    @NonNull
    public synchronized Bitmap getBitmap(@NonNull Context context, @NonNull String iconSelector) {
        // An empty selector gets the default icon. That bitmap is decoded once and kept outside
        // the map, so updates never recycle it.
        if (TextUtils.isEmpty(iconSelector)) {
            createDefaultBitmapIfNotYetDone(context);
            Logger.d(TAG, "Using default bitmap");
            return defaultBitmap;
        }

        Bitmap cachedBitmap = bitmapCache.get(iconSelector);
        if (cachedBitmap != null) {
            Logger.d(TAG, "Using bitmap from in-memory cache for icon selector \"" + iconSelector + "\"");
            return cachedBitmap;
        }

        // A persistent hit is decoded, scaled and put into the map, so the next call for this
        // selector skips decoding.
        String base64String = getPoiIconBase64String(context, iconSelector);
        if (base64String != null) {
            Bitmap bitmap = createBitmapFromBase64String(base64String);
            bitmapCache.put(iconSelector, bitmap);
            Logger.d(TAG, "Using bitmap from persistent cache for icon selector \"" + iconSelector + "\"");
            return bitmap;
        }

        Logger.d(TAG, "No cached data found for icon selector \"" + iconSelector + "\"");

        // Only bitmaps already in memory count as a fallback. For example, for "a.b.c" with no
        // stored data, the walk tries "a.b" and then "a". If neither is in the map it gets "", and
        // the retry returns the default icon. The retry always ends, because its selector is
        // either in the map or empty.
        String mostSpecificCachedIconSelector = findMostSpecificCachedIconSelector(iconSelector);
        Logger.d(TAG, "Retrying for icon selector \"" + mostSpecificCachedIconSelector + "\"");
        return getBitmap(context, mostSpecificCachedIconSelector);
    }

    private void createDefaultBitmapIfNotYetDone(@NonNull Context context) {
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_poi);
        }
    }

    /**
     * Returns 0 if the cache has never been updated.
     */
    public synchronized long getCacheUpdateTimestamp(@NonNull Context context) {
        return getSharedPreferences(context).getLong(SP_KEY_UPDATE_TIMESTAMP, 0L);
    }

    private String getPoiIconBase64String(@NonNull Context context, @NonNull String iconSelector) {
        return !TextUtils.isEmpty(iconSelector) ? getSharedPreferences(context).getString(iconSelector, null) : null;
    }

    private SharedPreferences getSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(SP_POI_ICONS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Trims one dotted segment at a time. A dot at index 0 or no dot at all yields "", so ".x" and
     * "x" both fall back to empty.
     */
    private String findMostSpecificCachedIconSelector(@NonNull String iconSelector) {
        while (!iconSelector.isEmpty()) {
            if (bitmapCache.get(iconSelector) != null) {
                return iconSelector;
            }
            int lastDotIndex = iconSelector.lastIndexOf('.');
            if (lastDotIndex <= 0) {
                return "";
            }
            iconSelector = iconSelector.substring(0, lastDotIndex);
        }
        return "";
    }

    /**
     * Decodes the bytes, then scales to exactly 80x80 with filtering, whatever the source aspect
     * ratio.
     */
    private static Bitmap createBitmapFromBase64String(String base64String) {
        byte[] iconBytes = Base64.decode(base64String, Base64.DEFAULT);
        Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        return Bitmap.createScaledBitmap(iconBitmap, POI_ICON_WIDTH, POI_ICON_HEIGHT, true);
    }
}
