/*
 * Listener for the current travel day: day and daily price as strings, not registered, or error.
 */
package ch.glue.fagime.util.quaberen;

public interface QuaberenCurrentTravelDayCallback {

    void onCurrentTravelDaySuccess(String day, String dailyPrice);

    void onCurrentTravelDayNotRegistered();

    void onCurrentTravelDayError(Throwable error);
}
