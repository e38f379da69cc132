package ch.quaberen.mobile.android.sdk.storage.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.station.GpsUtil;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.station.model.StationWrapper;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicketInternal;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DatabaseLoadHelper {

    @Inject
    SDKQuaberenOpenhelper quaberenOpenhelper;

    private static Double DISTANCE_DELTA_IN_GPS_KOORDINATES = 0.01;
    private static Double REFINED_DISTANCE_DELTA_IN_GPS_KOORDINATES = 0.1;

    @Inject
    public DatabaseLoadHelper() {
        inject();
    }

    protected void inject() {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }


    /**
     * @param myLatitude  The latitude of the position for which the closest location-points are wanted
     * @param myLongitude The longitude of the position for which the closest location-points are wanted
     * @return List<StationWrapper> a ascending list of stations according to their distance to the given coordinates
     */
    public List<StationWrapper> getClosestStations(Double myLatitude, Double myLongitude) {

        List<StationWrapper> stations = new ArrayList<>();
        Cursor cursor = null;
        try {

            // start out with a small delta for performance
            // and if no Stations are found within this range, search within an increased delta
            cursor = getCursorOfStationsInRange(myLatitude, myLongitude, DISTANCE_DELTA_IN_GPS_KOORDINATES);
            if (cursor.getCount() == 0) {
                //no stations found yet, try again once with an increased delta
                cursor.close();
                cursor = getCursorOfStationsInRange(myLatitude, myLongitude, REFINED_DISTANCE_DELTA_IN_GPS_KOORDINATES);
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                StationDAO stationDAO = ModelFabric.createStationDAOFromCursor(cursor);

                int differenceInMeters = GpsUtil.getDistanceInMeters(myLatitude, myLongitude, stationDAO.getLat(), stationDAO.getLng());
                StationWrapper stationWrapper = new StationWrapper(stationDAO, differenceInMeters);
                stations.add(stationWrapper);

                cursor.moveToNext();
            }
            Collections.sort(stations, StationWrapper.getComparatorByDistance());

        } catch (SQLiteException e) {
            Logger.i(e,"Probably the station table is just being replaced");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stations;
    }

    /**
     * Finds the closest location in range for the given lat & long coordinates
     *
     * @return The closest location, or a wrapper without station and a distance of -1 if none was found
     */
    @Nullable
    public StationWrapper getClosestStation(Double lat, Double lng) {

        List<StationWrapper> stationWrapperList = getClosestStations(lat, lng);
        if (stationWrapperList.size() == 0) {
            return new StationWrapper(null, -1);
        }

        return stationWrapperList.get(0);
    }

    /**
     * private function to run any Query based on String and return the cursor
     * Note that this function does NOT close the {@link SQLiteDatabase} and will keep the connection open!
     *
     * @param query The query to run
     * @return The cursor containing the results of the query
     */
    @NonNull
    private Cursor runQuery(String query) {
        return runQuery(query, null);
    }

    /**
     * Runs the query with the given selection arguments bound to its placeholders
     */
    @NonNull
    private Cursor runQuery(String query, String[] selectionArgs) {
        Logger.d("Query: %s", query);
        SQLiteDatabase db = quaberenOpenhelper.getReadableDatabase();
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Searched the station list for matches with the given string where a match is part of the stations name
     *
     * @param searchString String which forms the base for the search
     * @return Return a list of stations that fit to the search
     */
    public List<StationWrapper> getStationListFiltered(String searchString, TrackingPoint lastTrackingPoint) {

        List<StationWrapper> stations = new ArrayList<>();
        // Fewer than two non-space characters returns an empty list without querying.
        if (searchString.trim().length() < 2) {
            return stations;
        }

        Cursor cursor = null;
        try {
            cursor = getCursorOfStationsFiltered(searchString);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StationDAO stationDAO = ModelFabric.createStationDAOFromCursor(cursor);

                int differenceInMeters = -1;
                if (lastTrackingPoint != null) {
                    differenceInMeters = GpsUtil.getDistanceInMeters(lastTrackingPoint.getLat(), lastTrackingPoint.getLng(), stationDAO.getLat(), stationDAO.getLng());
                }
                StationWrapper station = new StationWrapper(stationDAO, differenceInMeters);
                stations.add(station);
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            Logger.i(e,"Probably the station table is just being replaced");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stations;
    }

    /**
     * Each space-separated word must appear in the name, in any order: "st gal" becomes name LIKE
     * '%st%' AND name LIKE '%gal%'.
     */
    private Cursor getCursorOfStationsFiltered(String searchString) {
        String[] splitted = {searchString};
        if (!searchString.equals("")) {
            if (searchString.contains(" ")) {
                splitted = TextUtils.split(searchString, " ");
            }
        }

        // the search words are bound as arguments instead of being concatenated into the SQL
        String[] likeArgs = new String[splitted.length];
        String searchQuery = "SELECT * FROM Station WHERE name like ?";
        likeArgs[0] = "%" + splitted[0] + "%";
        for (int ii = 1; ii < splitted.length; ii++) {
            searchQuery = searchQuery.concat(" AND name like ?");
            likeArgs[ii] = "%" + splitted[ii] + "%";
        }

        searchQuery = searchQuery.concat(" ORDER BY name ASC");
        return runQuery(searchQuery, likeArgs);
    }

    public Station getStationWithDidok(int didok) {
        return ModelMapper.createStationFromDao(getStationDAOWithDidok(didok));
    }

    public StationDAO getStationDAOWithDidok(int didok) {
        StationDAO station = new StationDAO();
        Cursor cursor = runQuery("SELECT * FROM Station WHERE didok = " + didok);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            station = ModelFabric.createStationDAOFromCursor(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return station;
    }

    public ControlTicketInternal getControlTicket() {

        ControlTicketInternal result = new ControlTicketInternal();

        Cursor trackCursor = runQuery("SELECT * FROM Track");

        trackCursor.moveToFirst();
        while (!trackCursor.isAfterLast()) {
            int ticketId = trackCursor.getInt(trackCursor.getColumnIndex("controlTicket_id"));

            Cursor ctCursor = runQuery("SELECT * FROM ControlTicket WHERE id = " + ticketId);
            ctCursor.moveToFirst();
            while (!ctCursor.isAfterLast()) {

                result.setId(ticketId);
                result.setArticleName(ctCursor.getString(ctCursor.getColumnIndex("articleName")));
                result.setBarcodeBase64(ctCursor.getString(ctCursor.getColumnIndex("barcodeBase64")));
                result.setBarcodeMimeType(ctCursor.getString(ctCursor.getColumnIndex("barcodeMimeType")));
                result.setFare(ctCursor.getString(ctCursor.getColumnIndex("fare")));
                result.setFqCode(ctCursor.getString(ctCursor.getColumnIndex("fqCode")));
                result.setTravellingClass(ctCursor.getShort(ctCursor.getColumnIndex("travellingClass")));
                result.setValidFrom(ctCursor.getString(ctCursor.getColumnIndex("validFrom")));
                result.setValidUntil(ctCursor.getString(ctCursor.getColumnIndex("validUntil")));
                result.setValidityArea(ctCursor.getString(ctCursor.getColumnIndex("validityArea")));

                // ticketId is optional in this table: getColumnIndex gives -1 when it is absent
                // and the field is then left unset, whereas the other columns are read
                // unconditionally.
                int ticketIdIndex = ctCursor.getColumnIndex("ticketId");
                if (ticketIdIndex != -1) {
                    result.setTicketId(ctCursor.getString(ticketIdIndex));
                }

                ctCursor.moveToNext();
            }

            ctCursor.close();
            trackCursor.moveToNext();
        }

        trackCursor.close();
        return result;
    }

    /**
     * Bounds are exclusive, so a station lying exactly on an edge of the square is not returned.
     */
    private Cursor getCursorOfStationsInRange(Double myLatitude, Double myLongitude, Double latLngDelta) {

        Double minLat = myLatitude - latLngDelta;
        Double maxLat = myLatitude + latLngDelta;
        Double minLong = myLongitude - latLngDelta;
        Double maxLong = myLongitude + latLngDelta;


        // only stations within the square around the given coordinates are selected
        String query = "SELECT * FROM Station " +
                " WHERE lat > " + minLat +
                " AND lat < " + maxLat +
                " AND lng > " + minLong +
                " AND lng < " + maxLong +
                " ORDER BY name ASC";

        return runQuery(query);
    }
}
