/*
 * Retrofit interface that posts a LocationRequest to tracks/{trackId}/points, with trackId filling
 * the path segment and the request as the body.
 */
package ch.quaberen.mobile.android.sdk.track.location;

import ch.quaberen.mobile.android.sdk.track.model.LocationRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TrackingPointServiceDefinition {

    @POST("tracks/{trackId}/points")
    Call<Void> addTrackingPoints(@Path("trackId") long trackId, @Body LocationRequest locationRequest);

}
