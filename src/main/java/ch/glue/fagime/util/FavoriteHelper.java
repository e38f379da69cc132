/*
 * Stores the user's favorites as one serialized ArrayList under a single key in a private
 * SharedPreferences file. Every change reads the whole list, edits it in memory, and writes the
 * whole list back. The synchronized static methods share the class lock, so these
 * read-modify-write sequences do not interleave. Ticket lists on QLocation favorites are emptied
 * on every save and every load, so tickets are never persisted or handed back.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class FavoriteHelper {
    private static final String TAG = FavoriteHelper.class.getSimpleName();
    private static final String KEY_F = "favorites";
    private static final String SHARED_PREFS_FILE_NAME = "fg_favorites";

    public static boolean doesClosestStationFavoriteExist(@NonNull Context context) {
        // Membership relies on ClosestStation.equals matching a fresh instance with the stored
        // one.
        return getAllSavedFavorites(context).contains(new ClosestStation());
    }

    public synchronized static void saveFavorite(@NonNull Context context, @NonNull IFavorite favorite, int index) {
        ArrayList<IFavorite> allFavorites = getAllSavedFavorites(context);
        // Tickets are cleared on the caller's object before the duplicate check, so the caller's
        // instance is changed even when nothing is saved.
        if (favorite instanceof QLocation) {
            ((QLocation) favorite).setTickets(new ArrayList<>(0));
        }
        // An entry equal to one already stored is ignored, and nothing is written.
        if (allFavorites.contains(favorite)) {
            // don't save already saved favorite again...
            return;
        } else {
            // An index outside 0..size-1 appends instead. With 3 stored entries, index 1 inserts
            // before the old second entry, while index 3 or -1 appends.
            if (index >= 0 && index < allFavorites.size()) {
                allFavorites.add(index, favorite);
            } else {
                allFavorites.add(favorite);
            }
        }
        // Mode 0 is Context.MODE_PRIVATE. apply() writes asynchronously, and a serialization
        // failure is only logged, leaving the stored list unchanged.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        try {
            String strFavorites = ObjectSerializer.serialize(allFavorites);
            sharedPreferences.edit().putString(KEY_F, strFavorites).apply();
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't save favorite", e);
        }
    }

    /**
     * The stored list is replaced with the given one, whose QLocation entries lose their tickets.
     * A null list fails inside the try and is only logged.
     */
    public synchronized static void saveFavorites(@NonNull Context context, ArrayList<IFavorite> favorites) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        try {
            for (IFavorite f : favorites) {
                if (f instanceof QLocation) {
                    ((QLocation) f).setTickets(new ArrayList<>(0));
                }
            }
            String strFavorites = ObjectSerializer.serialize(favorites);
            sharedPreferences.edit().putString(KEY_F, strFavorites).apply();
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't save favorites", e);
        }
    }

    /**
     * Removes a favorite and returns its old index (or -1 if it wasn't found).
     */
    public synchronized static int removeSavedFavorite(@NonNull Context context, IFavorite favorite) {
        ArrayList<IFavorite> allFavorites = getAllSavedFavorites(context);
        // indexOf and remove(Object) both act on the first equal entry, so the returned index is
        // the position of the entry actually removed.
        int indexOfFavorite = allFavorites.indexOf(favorite);
        if (indexOfFavorite >= 0) {
            allFavorites.remove(favorite);
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
            try {
                String strFavorites = ObjectSerializer.serialize(allFavorites);
                sharedPreferences.edit().putString(KEY_F, strFavorites).apply();
            } catch (Exception e) {
                Logger.e(TAG, "Couldn't remove favorite", e);
            }
        }
        // Returns -1 without writing when the favorite is absent. If serialization fails, the old
        // index is still returned although nothing was persisted.
        return indexOfFavorite;
    }

    public synchronized static int updateSavedQueryFavorite(@NonNull Context context,
                                                            @NonNull String oldFromKey, @NonNull String oldToKey,
                                                            @NonNull QLocation newFrom, @NonNull QLocation newTo) {
        // Counts the matching query favorites whose update was written successfully.
        int result = 0;
        ArrayList<IFavorite> allFavorites = getAllSavedFavorites(context);

        for (int i = 0; i < allFavorites.size(); i++) {
            IFavorite f = allFavorites.get(i);
            if (f instanceof Query) {
                Query q = (Query) f;
                final QLocation from = q.getFrom();
                final QLocation to = q.getTo();

                if (oldFromKey.equals(from.getKey()) && oldToKey.equals(to.getKey())) {
                    boolean succeeded = false;
                    try {
                        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
                        // The deserialized Query's locations are changed in place. The whole list
                        // is then written once per match, each write also carrying any earlier
                        // updates from this loop.
                        from.setKey(newFrom.getKey());
                        from.setLatLng(newFrom.getLatLng());
                        to.setKey(newTo.getKey());
                        to.setLatLng(newTo.getLatLng());
                        String strFavorites = ObjectSerializer.serialize(allFavorites);
                        sharedPreferences.edit().putString(KEY_F, strFavorites).apply();
                        succeeded = true;
                    } catch (Exception e) {
                        Logger.e(TAG, "Error trying to update saved query favorite at index " + i + " (" + e.getMessage() + ")");
                    }
                    if (succeeded) {
                        result++;
                        Logger.d(TAG, "Successfully updated saved query favorite at index " + i + ": " + q.getFromName() + " --> " + q.getToName());
                    }
                }
            }
        }
        return result;
    }

    public static List<QLocation> getAllLocationBasedFavorites(@NonNull Context context) {
        List<QLocation> favList = new ArrayList<>();
        List<IFavorite> favoriteList = getAllSavedFavorites(context);

        for (IFavorite f : favoriteList) {
            if (f instanceof QLocation) {
                favList.add((QLocation) f);
            }
        }

        return favList;
    }

    public static boolean isSavedFavorite(@NonNull Context context, IFavorite favorite) {
        return getAllSavedFavorites(context).contains(favorite);
    }

    @NonNull
    public synchronized static ArrayList<IFavorite> getAllSavedFavorites(@NonNull Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        ArrayList<IFavorite> favorites = null;
        // A missing key and a stored literal "null" both take the default string, so both lead to
        // an empty list.
        String strFavorites = sharedPreferences.getString(KEY_F, "null");

        if (!strFavorites.equals("null")) {
            try {
                Object o = ObjectSerializer.deserialize(strFavorites);
                // The unchecked cast means stored data of another type throws here, is caught, and
                // ends up as an empty list.
                favorites = (ArrayList<IFavorite>) o;
            } catch (Exception e) {
                Logger.e(TAG, "Couldn't get saved favorites", e);
            }
        }

        // Never returns null. After a failed read the list is empty, so the next save writes only
        // what it adds and replaces the stored string.
        if (favorites == null) {
            favorites = new ArrayList<>(0);
        } else {
            for (IFavorite f : favorites) {
                if (f instanceof QLocation) {
                    ((QLocation) f).setTickets(new ArrayList<>(0));
                }
            }
        }
        return favorites;
    }

    public static void print(@NonNull Context context, @NonNull PrintStream printer) {
        for (IFavorite f : getAllSavedFavorites(context)) {
            // Writes one line per favorite, giving its class name and toString(), in stored order.
            printer.println(f.getClass().getSimpleName() + ": " + f);
        }
    }
}
