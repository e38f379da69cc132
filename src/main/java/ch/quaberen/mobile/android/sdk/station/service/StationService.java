/*
 * Looks up stations in the local database relative to the latest tracked position.
 * getClosestStations runs on the calling thread. getStationsFiltered and searchStations wrap
 * private query methods in fromCallable and route them through applySchedulers, so the query runs
 * on the IO scheduler and results arrive on the main scheduler. Every lookup reads
 * travelLocationHandler.getLatestTp() at call time. applyHTTPErrorHandling is a separate helper
 * that turns a Retrofit Response into either a value or a typed error.
 */
package ch.quaberen.mobile.android.sdk.station.service;

import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.station.DistanceComperator;
import ch.quaberen.mobile.android.sdk.station.model.SearchOptions;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.station.model.StationWrapper;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import io.reactivex.Observable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Service for looking up and searching stations
 */
@Singleton
public class StationService {

    protected TravelLocationHandler travelLocationHandler;
    protected DatabaseLoadHelper databaseLoadHelper;

    /**
     * In this class Retrofit serves only to look up the converter that parses API error bodies.
     */
    private Retrofit retrofit;
    private final SchedulerWrapper schedulerWrapper;

    @Inject
    public StationService(TravelLocationHandler travelLocationHandler,
                          DatabaseLoadHelper databaseLoadHelper,
                          SchedulerWrapper schedulerWrapper,
                          Retrofit retrofit) {
        this.travelLocationHandler = travelLocationHandler;
        this.databaseLoadHelper = databaseLoadHelper;
        this.retrofit = retrofit;
        this.schedulerWrapper = schedulerWrapper;
    }


    /**
     * Method getClosestStations, return a list of closest stations
     *
     * @return list of closest stations
     */
    public List<Station> getClosestStations() {
        List<Station> recommendedStations = new ArrayList<Station>();
        // Without a tracking point there is nothing to measure from, so an empty list is returned
        // rather than null.
        TrackingPoint tp = travelLocationHandler.getLatestTp();
        if (tp == null) {
            return recommendedStations;
        }
        List<StationWrapper> list = databaseLoadHelper.getClosestStations(tp.getLat(), tp.getLng());

        if (list != null) {
            for (StationWrapper item : list) {

                Station station = ModelMapper.createStationFromDao(item.getStation());

                // Entries that map to null or carry a negative distance are skipped, so every
                // returned station has a real distance; order is kept as the database helper
                // returned it.
                if (station != null) {
                    if (item.getDistance() >= 0) {
                        station.setDistanceFromHere(item.getDistance());
                        recommendedStations.add(station);
                    }
                }
            }
        }

        return recommendedStations;
    }

    /**
     * Returns the stations matching the given filter text.
     *
     * @param filter search text
     * @return observable list of matching stations
     */
    public Observable<List<Station>> getStationsFiltered(String filter) {
        // The query is deferred until subscription, so each subscriber triggers a fresh database
        // read with the position current at that time.
        return Observable.fromCallable(() -> getStationListFiltered(filter))
                .compose(this::applySchedulers);
    }

    /**
     * Returns list of Stations by search options.
     *
     * @param searchOptions for stations.
     * @return List of stations.
     */
    public Observable<List<Station>> searchStations(SearchOptions searchOptions){
        return Observable.fromCallable(() -> getStationsBySearchOptions(searchOptions))
                .compose(this::applySchedulers);
    }


    /**
     * Pass-through to travelLocationHandler, the same handler whose latest tracking point every
     * lookup here reads.
     */
    public void requestStationUpdates() {
        travelLocationHandler.requestLocationUpdates();
    }

    public void stopStationUpdates() {
        travelLocationHandler.stopLocationUpdates();
    }

    /**
     * subscribeOn moves the deferred database work onto the IO scheduler; observeOn delivers the
     * results on the main scheduler.
     */
    public <T> Observable<T> applySchedulers(Observable<T> observable) {
        return observable
                .subscribeOn(schedulerWrapper.getIOScheduler())
                .observeOn(schedulerWrapper.getMainScheduler());

    }

    /**
     * Successful responses emit their body; failures become an error Observable instead of
     * throwing, so a caller can flatMap a Response straight into this.
     */
    public <R> Observable<R> applyHTTPErrorHandling(Response<R> httpResponse) {
        if (!httpResponse.isSuccessful()) {
            // The internal-server-error code is not parsed as an APIError. It becomes an
            // SDKException carrying the HTTP status message, or the plain unknown-error code when
            // that message is null.
            if(httpResponse.code() == SdkConstants.INTERNAL_SERVER_ERROR_CODE){
                String message = httpResponse.message();
                SDKError error = message != null ? new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, message)
                        : new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR);
                return Observable.error(new SDKException(error));
            }
            // Any other failure status is parsed with Retrofit's registered converter for
            // APIError; if the body cannot be read or converted, the raw HttpException is emitted
            // instead.
            Converter<ResponseBody, APIError> converter = retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
            try {
                APIError error = converter.convert(httpResponse.errorBody());
                return Observable.error(new APIException(error));
            } catch (IOException e) {
                return Observable.error(new HttpException(httpResponse));
            }
        }

        return Observable.just(httpResponse.body());
    }

    /**
     * Method getStationListFiltered, returns the list of stations filtered
     * by a given search text
     *
     * @return List<Station>
     */
    @Deprecated
    private List<Station> getStationListFiltered(String filter) {
        List<Station> stationList = new ArrayList<Station>();
        TrackingPoint trackingPoint = travelLocationHandler.getLatestTp();

        // Unlike getClosestStations, a null tracking point is passed straight to the database
        // helper, and negative distances are copied as they are.
        List<StationWrapper> list = databaseLoadHelper.getStationListFiltered(filter, trackingPoint);

        if (list != null) {
            for (StationWrapper item : list) {
                Station station = ModelMapper.createStationFromDao(item.getStation());

                station.setDistanceFromHere(item.getDistance());
                stationList.add(station);
            }
        }

        return stationList;
    }

    /**
     * Returns list of Stations by search options.
     *
     * @param searchOptions for stations.
     * @return List of stations.
     */
    private List<Station> getStationsBySearchOptions(SearchOptions searchOptions) {
        List<Station> stationList = new ArrayList<>();
        TrackingPoint trackingPoint = travelLocationHandler.getLatestTp();
        // Same query as getStationListFiltered; the options add ordering and a size limit on top.
        List<StationWrapper> list = databaseLoadHelper.getStationListFiltered(searchOptions.searchText, trackingPoint);

        if (list != null) {
            for (StationWrapper wrapper : list) {
                Station station = ModelMapper.createStationFromDao(wrapper.getStation());
                station.setDistanceFromHere(wrapper.getDistance());
                stationList.add(station);
            }

            // Sorting is applied only when a position is known; without a tracking point the
            // helper's order is kept. Collections.sort is stable, so equal distances stay in query
            // order.
            if(trackingPoint != null && searchOptions.orderByDistance){
                Collections.sort(stationList, new DistanceComperator());
            }

            // Truncation comes after sorting so the nearest stations are kept. With 25 results and
            // maxResults 10, the first 10 remain; 0 or a negative value means no limit. subList
            // returns a view over the full list.
            if(searchOptions.maxResults > 0 && stationList.size() > searchOptions.maxResults){
                stationList = stationList.subList(0, searchOptions.maxResults);
            }
        }
        return stationList;
    }
}
