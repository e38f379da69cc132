/*
 * Declares the Retrofit HTTP contract for the abos resource, with paths relative to the Retrofit
 * base URL. Every call returns the raw Retrofit Response inside an Observable, so AboService can
 * inspect status codes before using bodies.
 */
package ch.quaberen.mobile.android.sdk.abo.service;

import ch.quaberen.mobile.android.sdk.abo.model.AboRequestModelInternal;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AboServiceDefinition {

    @GET("abos")
    Observable<Response<List<AboResponse>>> getAbos(
            @Query("fetchFromSwissPass") boolean fetchFromSwissPass);

    @POST("abos")
    Observable<Response<AboResponse>> addAbo(
            @Body AboRequestModelInternal aboRequestModel);

    /**
     * Same method, path and body type as addAbo; only the body contents filled in by AboService
     * differ.
     */
    @POST("abos")
    Observable<Response<AboResponse>> addAboManual(
            @Body AboRequestModelInternal aboRequestModel);

    /**
     * The id is placed in the path, so aboId 42 becomes DELETE abos/42.
     */
    @DELETE("abos/{aboId}")
    Observable<Response<Void>> deleteAbo(
            @Path("aboId") Integer aboId);
}
