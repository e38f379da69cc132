/*
 * Stores the whole travel day list as one JSON string under "ListTravelDays", using the injected
 * Gson and SharedPreferences. Every read parses that string again, so getTravelDay costs a full
 * parse per call. The current travel day lives only in a field and is never written to
 * preferences, so a new instance starts with it null.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import android.content.SharedPreferences;

import ch.quaberen.mobile.android.sdk.travelday.model.TravelDayInternal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TravelDaySharedPreferencesRepository implements TravelDayRepository {

    public final static String SHARED_PREFERENCES_KEY = "ListTravelDays";
    /**
     * Used when nothing is stored, so getTravelDays then returns an empty list rather than null.
     */
    public final static String EMPTY_JSON_LIST = "[]";

    private final Gson gson;
    private final SharedPreferences sharedPreferences;
    private TravelDayInternal currentTravelDay;

    public TravelDaySharedPreferencesRepository(Gson gson, SharedPreferences sharedPreferences) {
        this.gson = gson;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public synchronized void saveTravelDays(List<TravelDayInternal> list) {
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // following getTravelDays sees the new list.
        sharedPreferences.edit().putString(SHARED_PREFERENCES_KEY, gson.toJson(list)).apply();
    }

    @Override
    public synchronized List<TravelDayInternal> getTravelDays() {
        String jsonList = sharedPreferences.getString(SHARED_PREFERENCES_KEY, EMPTY_JSON_LIST);
        Type type = new TypeToken<ArrayList<TravelDayInternal>>() {
        }.getType();
        // Each call returns a newly parsed ArrayList. Changes to it are not stored until they are
        // passed to saveTravelDays.
        return gson.fromJson(jsonList, type);
    }

    @Override
    public TravelDayInternal getTravelDay(Date day) {
        for (TravelDayInternal travelDay : getTravelDays()) {
            // Date.equals compares exact milliseconds, so the same calendar day at a different
            // time does not match. The first match wins. A null argument matches nothing and
            // yields null.
            if (travelDay.getDay().equals(day)) {
                return travelDay;
            }
        }
        return null;
    }

    @Override
    public TravelDayInternal getCurrentTravelDay() {
        return currentTravelDay;
    }

    @Override
    public void setCurrentTravelDay(TravelDayInternal currentTravelDay) {
        this.currentTravelDay = currentTravelDay;
    }
}
