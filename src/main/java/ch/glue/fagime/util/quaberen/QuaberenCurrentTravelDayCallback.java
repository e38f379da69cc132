package ch.glue.fagime.util.quaberen;

public interface QuaberenCurrentTravelDayCallback {

    void onCurrentTravelDaySuccess(String travelSessionId, String travelDayId);

    void onCurrentTravelDayNotRegistered();

    void onCurrentTravelDayError(Throwable error);
}
