/*
 * Declares the Retrofit call that posts an event array as the request body to the relative path
 * events, with no response body.
 */
package ch.quaberen.mobile.android.sdk.gps.event.service;

import ch.quaberen.mobile.android.sdk.storage.database.model.Event;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EventServiceDefinition {

    @POST("events")
    Observable<Response<Void>> postEvents(@Body Event[] events);

}
