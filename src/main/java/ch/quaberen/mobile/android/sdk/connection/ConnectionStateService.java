/*
 * Wraps the Retrofit state endpoint. The constructor builds the endpoint interface from the
 * wrapper's Retrofit instance, and getState runs each response through the base class's HTTP error
 * handling and scheduler setup before returning it.
 */
package ch.quaberen.mobile.android.sdk.connection;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.connection.model.StateResponse;

import io.reactivex.Observable;

import retrofit2.Retrofit;

public class ConnectionStateService extends BaseService {

    private final ConnectionStateServiceDefinition connectionStateServiceDefinition;

    public ConnectionStateService(ServiceWrapper serviceWrapper) {
        super(serviceWrapper);
        connectionStateServiceDefinition = createServiceDefinition(serviceWrapper.getRetrofit());
    }

    /**
     * This is protected so a subclass can supply its own definition, but it is called from the
     * constructor, before any subclass fields are initialised.
     */
    protected ConnectionStateServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(ConnectionStateServiceDefinition.class);
    }

    /**
     * Returns state response which tells if the client has a (secure) connection to the internet or not
     * @return {@link StateResponse}
     */
    public Observable<StateResponse> getState() {
        return connectionStateServiceDefinition.getState()
                .flatMap(response -> applyHTTPErrorHandling(response))
                .compose(observable -> applySchedulers(observable));
    }
}
