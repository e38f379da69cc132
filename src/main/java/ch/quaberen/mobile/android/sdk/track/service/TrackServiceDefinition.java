package ch.quaberen.mobile.android.sdk.track.service;

import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.TrackIdResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoint definitions, with paths relative to the client's base URL. Each result is
 * wrapped in Response, so a non-2xx status arrives as a value whose code callers must check, not
 * as a stream error.
 */
public interface TrackServiceDefinition {

    /**
     * Opens a track and returns the track record the server created.
     */
    @POST("tracks/checkin")
    Observable<Response<TrackDAO>> checkIn(@Body CheckinRequestInternal body);

    /**
     * Checkout the current user's track
     */
    @POST("tracks/{trackId}/checkout")
    Observable<Response<CheckoutResponse>> checkout(@Path("trackId") long trackId, @Body CheckoutRequestInternal body);

    /**
     * Fetch the current user's track if there is such
     */
    @GET("tracks/current")
    Single<Response<TrackDAO>> getCurrentTrack();

    /**
     * Fetch the current user's track id
     *
     * @return track id object of the user's track
     */
    @GET("tracks/currentId")
    Observable<Response<TrackIdResponse>> getCurrentTrackId();

}
