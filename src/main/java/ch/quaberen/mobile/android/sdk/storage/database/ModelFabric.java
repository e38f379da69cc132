/*
 * Maps the current row of a Station query cursor into a model object. getInfosFromCursor reads
 * didok, name, lat and lng into a StationDAO, and both public factories start from it.
 * createStationFromCursor then narrows the result to a Station. The caller must position the
 * cursor on a row first, since these methods never move it.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import android.database.Cursor;

import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;

public class ModelFabric {

    public static StationDAO createStationDAOFromCursor(Cursor cursor) {
        return getInfosFromCursor(cursor);
    }

    public static Station createStationFromCursor(Cursor cursor) {
        StationDAO stationDAO = getInfosFromCursor(cursor);
        return createStationFromDao(stationDAO);
    }

    /**
     *
     * @param cursor The cursor holding the information
     * @return A stationDAO holding the information from the cursor
     */
    private static StationDAO getInfosFromCursor(Cursor cursor) {
        StationDAO stationDAO = new StationDAO();

        // Indexes are looked up by name, so the column order of SELECT * does not matter, but the
        // cursor must contain all four columns.
        int index_didok = cursor.getColumnIndex("didok");
        int index_name = cursor.getColumnIndex("name");
        int index_stationLat = cursor.getColumnIndex("lat");
        int index_stationLng = cursor.getColumnIndex("lng");

        stationDAO.setDidok(cursor.getInt(index_didok));
        stationDAO.setName(cursor.getString(index_name));
        stationDAO.setLat(cursor.getDouble(index_stationLat));
        stationDAO.setLng(cursor.getDouble(index_stationLng));

        return stationDAO;
    }

    /**
     * Latitude and longitude are dropped, because Station carries only didok and name.
     */
    private static Station createStationFromDao(StationDAO stationDAO) {
        Station station = new Station();
        station.setDidok(stationDAO.getDidok());
        station.setName(stationDAO.getName());
        return station;
    }
}
