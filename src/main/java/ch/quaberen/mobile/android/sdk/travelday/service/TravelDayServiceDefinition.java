/*
 * Declares the two Retrofit GET endpoints that TravelDayService calls. Each body is wrapped in
 * Response so the caller's HTTP error handling can check the status first.
 */
package ch.quaberen.mobile.android.sdk.travelday.service;

import ch.quaberen.mobile.android.sdk.travelday.model.CurrentDayResponse;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDayInternal;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TravelDayServiceDefinition {

    /**
     * Both dates are yyyy-MM-dd strings sent as the from and until query parameters.
     */
    @GET("travelDays")
    Observable<Response<List<TravelDayInternal>>> getTravelDays(@Query("from") String dateFrom,
                                                                @Query("until") String dateUntil);

    @GET("travelDays/current")
    Observable<Response<CurrentDayResponse>> getCurrentDay();
}
