/*
 * Fetches bonus data for a track by delegating to a Retrofit proxy of BonusServiceDefinition,
 * built once in the constructor from the inherited retrofit.
 */
package ch.quaberen.mobile.android.sdk.bonus.service;

import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.bonus.model.BonusResponse;

import io.reactivex.Single;

import retrofit2.Retrofit;

public class BonusService extends BaseService {

    private final BonusServiceDefinition bonusServiceDefinition;

    public BonusService(ServiceWrapper serviceWrapper) {
        super(serviceWrapper);
        this.bonusServiceDefinition = createServiceDefinition(retrofit);
    }

    public Single<BonusResponse> getBonusPointsForTrack(Long trackId) {
        return bonusServiceDefinition.getBonusPointsForTrack(trackId);
    }


    /**
     * Overridable so tests can supply their own definition. It runs inside the constructor, so an
     * override cannot rely on fields of a subclass, which are still unset.
     */
    @VisibleForTesting
    protected BonusServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(BonusServiceDefinition.class);
    }
}
