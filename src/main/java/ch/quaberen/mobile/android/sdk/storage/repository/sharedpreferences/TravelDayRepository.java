/*
 * Declares the operations for saving and reading the full travel day list, looking up one day by
 * date, and holding a current travel day that is set separately.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences;

import ch.quaberen.mobile.android.sdk.travelday.model.TravelDayInternal;

import java.util.Date;
import java.util.List;

public interface TravelDayRepository {

    void saveTravelDays(List<TravelDayInternal> list);

    List<TravelDayInternal> getTravelDays();

    TravelDayInternal getTravelDay(Date day);

    TravelDayInternal getCurrentTravelDay();

    void setCurrentTravelDay(TravelDayInternal travelDay);
}
