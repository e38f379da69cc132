package ch.quaberen.mobile.android.sdk.connection;

import ch.quaberen.mobile.android.sdk.connection.model.StateResponse;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.GET;

public interface ConnectionStateServiceDefinition {

    /**
     * Returns state response which tells if the client has a (secure) connection to the internet or not
     * @return {@link StateResponse}
     */
    @GET("state")
    Observable<Response<StateResponse>> getState();
}
