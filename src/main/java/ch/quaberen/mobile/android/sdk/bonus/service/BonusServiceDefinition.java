/*
 * Retrofit contract with one GET to "bonus/track/{trackId}", with the id placed in the path and
 * the body delivered as a single BonusResponse.
 */
package ch.quaberen.mobile.android.sdk.bonus.service;

import ch.quaberen.mobile.android.sdk.bonus.model.BonusResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BonusServiceDefinition {

    @GET("bonus/track/{trackId}")
    Single<BonusResponse> getBonusPointsForTrack(@Path("trackId") Long trackId);

}
