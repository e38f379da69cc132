/*
 * Listener for past travel days, with a separate outcome when the user is not registered.
 */
package ch.glue.fagime.util.quaberen;

import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.util.List;

public interface QuaberenPastTravelDaysCallback {

    void onPastTravelDaysSuccess(List<TravelDay> travelDays);

    void onPastTravelDaysNotRegistered();

    void onPastTravelDaysError(Throwable error);
}
