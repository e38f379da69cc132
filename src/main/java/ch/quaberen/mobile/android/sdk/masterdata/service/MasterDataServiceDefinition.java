/*
 * Retrofit endpoints for station and verbund lists. Each call sends the client's current hash in
 * X-Masterdata-Hash and returns the full Response, so the caller can read the status code and the
 * new hash header.
 */
package ch.quaberen.mobile.android.sdk.masterdata.service;

import ch.quaberen.mobile.android.sdk.masterdata.model.Verbund;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface MasterDataServiceDefinition {
    @GET("masterdata/stations")
    Observable<Response<List<StationDAO>>> getStations(@Header("X-Masterdata-Hash") String stationListHash);

    @GET("masterdata/verbunde")
    Observable<Response<List<Verbund>>> getVerbunde(@Header("X-Masterdata-Hash") String verbundListHash);
}
