/*
 * Keeps two hash strings, for the station list and the verbund list, in a private
 * SharedPreferences file. After its first read, each one is cached in a field. Getters return ""
 * when nothing is stored and cache that too, so a value written to the file later by another
 * instance is not seen by this one. Setters update the cache and write with commit, which blocks
 * the calling thread until the write finishes.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.repository.base.BaseRepository;

public class MasterDataStatusRepository extends BaseRepository {

    private final String SHARED_PREFERENCES_KEY = "MasterDataStatusRepository";
    private final String STATION_LIST_TAG = "StationListHash";
    private final String VERBUND_LIST_TAG = "VerbundListHash";
    private final String LOG_TAG = MasterDataStatusRepository.class.getSimpleName();

    /**
     * SHARED_PREFERENCES_KEY is declared above and is a compile-time constant, so getPreferenceKey
     * already returns it while this initializer runs.
     */
    private final SharedPreferences sharedPreferences = context.getSharedPreferences(
            getPreferenceKey(),
            Context.MODE_PRIVATE);

    private String stationListHash;
    private String verbundListHash;

    public String getStationListHash() {
        // Only null triggers a read; a cached "" counts as loaded and is never re-read.
        if (stationListHash == null) {
            stationListHash = sharedPreferences.getString(STATION_LIST_TAG, "");
            Logger.d("read station list hash: %s", stationListHash);
        }
        return stationListHash;
    }

    public void setStationListHash(String hash) {
        stationListHash = hash;
        Logger.d("save station list hash: %s", stationListHash);
        // Passing null to putString removes the key, and the null cache makes the next getter
        // re-read the file and return "". The boolean result of commit is ignored.
        sharedPreferences.edit().putString(STATION_LIST_TAG, stationListHash).commit();
    }

    public String getVerbundListHash() {
        if (verbundListHash == null) {
            verbundListHash = sharedPreferences.getString(VERBUND_LIST_TAG, "");
            Logger.d("read verbund list hash: %s", verbundListHash);
        }
        return verbundListHash;
    }

    public void setVerbundListHash(String hash) {
        verbundListHash = hash;
        Logger.d("save verbund list hash: %s", verbundListHash);
        sharedPreferences.edit().putString(VERBUND_LIST_TAG, verbundListHash).commit();
    }

    private String getPreferenceKey() {
        return SHARED_PREFERENCES_KEY;
    }
}
