/*
 * Declares the customer HTTP calls (registration, phone token request and confirmation, profile
 * update and fetch, card unlinking, support form) as Retrofit endpoints whose relative paths
 * resolve against the Retrofit base URL. Each call returns an RxJava Observable of the whole
 * Response. A non-2xx status is therefore emitted as a Response rather than an error, and callers
 * must check isSuccessful themselves.
 */
package ch.quaberen.mobile.android.sdk.registration.service;

import ch.quaberen.mobile.android.sdk.registration.model.CustomerRegistrationResponse;
import ch.quaberen.mobile.android.sdk.registration.model.CustomerRequest;
import ch.quaberen.mobile.android.sdk.registration.model.PhoneValidationRequest;
import ch.quaberen.mobile.android.sdk.registration.model.SupportAddRequest;
import ch.quaberen.mobile.android.sdk.registration.model.UserDetails;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * @hide
 */
public interface CustomerServiceDefinition {
    /**
     * Of the write calls only register returns a body; the Void calls report their outcome through
     * the status code alone.
     */
    @POST("customer/register")
    Observable<Response<CustomerRegistrationResponse>> register(@Body CustomerRequest customerRequest);

    @POST("customer/validationToken")
    Observable<Response<Void>> requestValidationToken(@Body PhoneValidationRequest phoneValidationRequest);

    @POST("customer/validateToken")
    Observable<Response<Void>> confirmValidationToken(@Body PhoneValidationRequest phoneValidationRequest);

    @PUT("customer/update")
    Observable<Response<Void>> update(@Body CustomerRequest customerRequest);

    @GET("customer")
    Observable<Response<UserDetails>> getCustomer();

    @DELETE("customer/swisspass")
    Observable<Response<Void>> unlinkSwissPassCard();

    @POST("support/form")
    Observable<Response<Void>> addSupportInformation(@Body SupportAddRequest supportAddRequest);
}
