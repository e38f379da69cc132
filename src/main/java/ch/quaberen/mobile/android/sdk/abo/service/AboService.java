/*
 * Exposes subscription (abo) operations as RxJava Observables. Each network call first checks that
 * a user is registered; if not, it emits an unauthorized error without making a request. Requests
 * go through a Retrofit-created AboServiceDefinition, then through the base class's HTTP error
 * handling and schedulers, and only then are mirrored into the shared AbonnementRepository.
 * Listing abos also reruns AboValidityCheck over the stored data, while dismissing notifications
 * and checking expiration read only the local repository.
 */
package ch.quaberen.mobile.android.sdk.abo.service;

import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.abo.AboValidityCheck;
import ch.quaberen.mobile.android.sdk.abo.model.AboExpirations;
import ch.quaberen.mobile.android.sdk.abo.model.AboRequestModel;
import ch.quaberen.mobile.android.sdk.abo.model.AboRequestModelInternal;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponseWrapper;
import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;
import ch.quaberen.mobile.android.sdk.utils.helper.ModelMapper;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Retrofit;

public class AboService extends BaseService {

    /**
     * Local mirror of server results, also used as the lock object in dismissNotificationForAbo.
     */
    protected AbonnementRepository abonnementRepository;

    private final AboServiceDefinition aboServiceDefinition;

    public AboService(ServiceWrapper serviceWrapper, AbonnementRepository abonnementRepository) {
        super(serviceWrapper);
        // The repository is assigned only after this call, so an override of
        // createServiceDefinition must not use abonnementRepository.
        aboServiceDefinition = createServiceDefinition(retrofit);
        this.abonnementRepository = abonnementRepository;
    }

    /**
     * Overridable so tests can supply a fake definition instead of the Retrofit proxy.
     */
    @VisibleForTesting
    protected AboServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(AboServiceDefinition.class);
    }

    /**
     * @deprecated Use {@link #getAbos(boolean)}
     */
    @Deprecated
    public Observable<List<AboResponse>> getAbos() {
        return getAbos(false);
    }

    /**
     * Retrieves the abonnements of the registered user, stores them in the local repository
     * and runs the validity check on the stored abonnements.
     *
     * @param fetchFromSwissPass sent to the server as the <tt>fetchFromSwissPass</tt> query parameter
     * @return a list of the retrieved abonnements
     */
    public Observable<List<AboResponse>> getAbos(boolean fetchFromSwissPass) {
        if (isUserRegistered()) {
            return aboServiceDefinition.getAbos(fetchFromSwissPass)
                    .flatMap(this::applyHTTPErrorHandling)
                    .compose(this::applySchedulers)
                    .map(abos -> {
                        abonnementRepository.saveOrUpdate(abos);
                        // The server's list is emitted once the stored data has been revalidated.
                        return validateAbos(abos);
                    });
        } else {
            // The error is returned as an Observable rather than thrown, so it reaches the
            // subscriber's onError.
            return Observable.error(createUnauthorizedException());
        }
    }

    public Observable<AboResponse> addAbo(int aboNo) {
        if (isUserRegistered()) {
            // The abo number is the only field set in the request body.
            AboRequestModelInternal addAboBody = new AboRequestModelInternal();
            addAboBody.setAboNo(aboNo);
            return aboServiceDefinition.addAbo(addAboBody)
                    .flatMap(this::applyHTTPErrorHandling)
                    .compose(this::applySchedulers)
                    .map(this::persistAbo);
        } else {
            return Observable.error(createUnauthorizedException());
        }
    }

    public Observable<AboResponse> addAbo(AboRequestModel aboRequestModel) {
        if (isUserRegistered()) {
            // Converts the public model into the internal body; it is sent to the same path as
            // addAbo(int).
            AboRequestModelInternal requestModelInternal = ModelMapper.createInternalFromAboRequestModel(aboRequestModel);
            return aboServiceDefinition.addAboManual(requestModelInternal)
                    .flatMap(this::applyHTTPErrorHandling)
                    .compose(this::applySchedulers)
                    .map(this::persistAbo);
        } else {
            return Observable.error(createUnauthorizedException());
        }
    }

    public Observable<Object> deleteAbo(Integer aboId) {
        if (isUserRegistered()) {
            return aboServiceDefinition.deleteAbo(aboId)
                    .flatMap(this::applyResponseHandling)
                    .compose(this::applySchedulers)
                    .map(response -> {
                        abonnementRepository.deleteAboFromLocalRepository(aboId);
                        // RxJava 2 Observables cannot emit null, so a fresh Object signals a
                        // successful delete.
                        return new Object();
                    });
        } else {
            return Observable.error(createUnauthorizedException());
        }
    }

    /**
     * Adds the given abo ids to the silent set of the stored abonnement model.
     *
     * @param aboIds ids of the abos to add to the silent set
     */
    public void dismissNotificationForAbo(List<Integer> aboIds) {
        // Read and saved under the repository's lock, so an abo added or deleted meanwhile is kept.
        synchronized (abonnementRepository) {
            // The stored wrapper is changed in place and saved back as a whole; an empty aboIds
            // list still rewrites the unchanged model.
            AboResponseWrapper aboResponseWrapper = abonnementRepository.getAbonnementModel();
            for(Integer id: aboIds) {
                aboResponseWrapper.addAboIdToSilentSet(id);
            }
            abonnementRepository.saveOrUpdate(aboResponseWrapper);
        }
    }

    /**
     * Computed from stored abos only, with no network request.
     */
    public AboExpirations checkAboExpiration() {
        return AboValidityCheck.validateAbos(abonnementRepository);
    }

    private List<AboResponse> validateAbos(List<AboResponse> abos) {
        // The AboExpirations result is discarded; the call runs only so the check sees the freshly
        // saved list.
        AboValidityCheck.validateAbos(abonnementRepository);
        return abos;
    }

    private AboResponse persistAbo(AboResponse abo) {
        // Returns the same instance so the map step keeps emitting the server's abo.
        abonnementRepository.addAbo(abo);
        return abo;
    }
}
