/*
 * Station search listener: matching stations, a not-registered outcome, or an error.
 */
package ch.glue.fagime.util.quaberen;

import ch.quaberen.mobile.android.sdk.station.model.Station;

import java.util.List;

public interface QuaberenStationsSearchCallback {

    void onStationsSearchSuccess(List<Station> stationSearchResults);

    void onStationsSearchNotRegistered();

    void onStationsSearchError(Throwable error);
}
