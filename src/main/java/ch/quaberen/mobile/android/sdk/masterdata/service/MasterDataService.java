/*
 * Downloads station and verbund master data and stores it only when the server reports a change.
 * loadMasterData merges two independent update chains. Each chain sends the locally stored hash in
 * the X-Masterdata-Hash header. The server answers either with a fresh list plus its new hash, or
 * with 304 when nothing changed. Stations are written through PreloadHelper and verbunde through
 * VerbundRepository, and only after that is the new hash saved in MasterDataStatusRepository. The
 * new hash is passed from the response step to the store step through the newStationListHash and
 * newVerbundListHash fields. Other HTTP codes are turned into exceptions by evaluateException.
 */
package ch.quaberen.mobile.android.sdk.masterdata.service;

import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.masterdata.model.Verbund;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

@Singleton
public class MasterDataService {

    /**
     * Kept to build error-body converters in evaluateException.
     */
    private Retrofit retrofit;

    private final MasterDataServiceDefinition masterDataServiceDefinition;

    private final SchedulerWrapper schedulerWrapper;
    private MasterDataStatusRepository masterDataStatusRepository;
    private PreloadHelper preloadHelper;
    private VerbundRepository verbundRepository;
    private final TrackRepository trackRepository;


    /**
     * Hash taken from the latest successful response and held until the matching store step writes
     * it to MasterDataStatusRepository.
     */
    private String newStationListHash = "";
    private String newVerbundListHash = "";

    @Inject
    public MasterDataService(
            MasterDataStatusRepository masterDataStatusRepository,
            VerbundRepository verbundRepository,
            TrackRepository trackRepository,
            SchedulerWrapper schedulerWrapper,
            PreloadHelper preloadHelper,
            Retrofit retrofit){

        this.retrofit = retrofit;
        // createServiceDefinition is an overridable hook, so tests can supply a fake endpoint
        // definition instead of a Retrofit-built one.
        this.masterDataServiceDefinition = createServiceDefinition(retrofit);
        this.schedulerWrapper = schedulerWrapper;
        this.verbundRepository = verbundRepository;
        this.preloadHelper = preloadHelper;
        this.masterDataStatusRepository = masterDataStatusRepository;
        this.trackRepository = trackRepository;
    }

    @VisibleForTesting
    protected MasterDataServiceDefinition createServiceDefinition(Retrofit retrofit) {
        return retrofit.create(MasterDataServiceDefinition.class);
    }

    /**
     * The merged Completable completes only after both updates complete, and fails if either one
     * fails. The stored hashes are read when this method is called, not when the result is
     * subscribed.
     */
    public Completable loadMasterData() {

        return updateStationList().mergeWith(updateVerbundList());

    }

    private Completable updateStationList() {

        String currentStationListHash = this.masterDataStatusRepository.getStationListHash();

        // doOnError sits before flatMap, so it logs only failures of the request itself, not
        // errors raised by evaluateException or by storage.
        return masterDataServiceDefinition.getStations(currentStationListHash)
                .doOnError(throwable -> {
                    Logger.e(throwable, "Error while updating station list");
                })
                .flatMap(response -> {
                    // isSuccessful covers codes 200 to 299 only, so a 304 falls through to the
                    // next branch.
                    if (response.isSuccessful()) {
                        Logger.d("New station list available");
                        List<StationDAO> stations = response.body();
                        newStationListHash = response.headers().get("X-Masterdata-Hash");
                        Logger.d("New hash of station list is: %s", newStationListHash);
                        return Observable.just(stations);
                    } else if (response.code() == 304) {
                        Logger.d("No station list update available");
                        // A 304 becomes an empty list, which the next step treats as "nothing to
                        // store".
                        return Observable.just(new ArrayList<StationDAO>());
                    } else {
                        // Any other status, such as 404 or 500, fails the chain with the exception
                        // built from the response.
                        return Observable.error(evaluateException(response));
                    }
                })
                .flatMapCompletable(stations -> {
                    // An empty list, whether from a 304 or from the server, skips storing and
                    // leaves the old hash in place.
                    if (!stations.isEmpty()) {
                        // The hash is saved in doOnComplete, only after the table update finishes.
                        // If the database write fails, the old hash remains and the next load
                        // downloads the list again.
                        return preloadHelper.updateStationTable(stations).doOnComplete(() -> {
                            masterDataStatusRepository.setStationListHash(newStationListHash);
                            Logger.d("Station list successfully updated");
                        });
                    } else {
                        Logger.d("Station list not updated");
                        return Completable.complete();
                    }
                })
                .subscribeOn(schedulerWrapper.getIOScheduler())
                .observeOn(schedulerWrapper.getMainScheduler());
    }

    private Completable updateVerbundList() {

        // Same flow as updateStationList, but the verbund list is stored synchronously inside
        // flatMapCompletable.
        String currentVerbundListHash = this.masterDataStatusRepository.getVerbundListHash();

        return masterDataServiceDefinition.getVerbunde(currentVerbundListHash)
                .doOnError(throwable -> {
                    Logger.e(throwable, "Error while updating verbund list");
                })
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        Logger.d("New verbund list available");
                        List<Verbund> verbunde = response.body();
                        newVerbundListHash = response.headers().get("X-Masterdata-Hash");
                        Logger.d("New hash of verbund list is: %s", newVerbundListHash);
                        return Observable.just(verbunde);
                    } else if (response.code() == 304) {
                        Logger.d("No verbund list update available");
                        return Observable.just(new ArrayList<Verbund>());
                    } else {
                        return Observable.error(evaluateException(response));
                    }
                })
                .flatMapCompletable(verbunde -> {
                    if (!verbunde.isEmpty()) {
                        // The list is written before the hash, so the hash is never saved for data
                        // that was not stored.
                        verbundRepository.setVerbunde(verbunde);
                        masterDataStatusRepository.setVerbundListHash(newVerbundListHash);
                        Logger.d("Verbund list successfully updated");
                    } else {
                        Logger.d("Verbund list not updated");
                    }
                    return Completable.complete();
                })
                .subscribeOn(schedulerWrapper.getIOScheduler())
                .observeOn(schedulerWrapper.getMainScheduler());
    }


    /**
     * Returns the stored verbunde, or a new empty list when the repository returns null, so
     * callers never receive null.
     */
    public List<Verbund> getVerbunde(){
        List<Verbund> verbundList = new ArrayList<>();
        if(verbundRepository.getVerbunde() != null) {
            verbundList = verbundRepository.getVerbunde();
        }
        return verbundList;
    }

    /**
     * Maps a failed response to an exception. A 500 becomes an SDKException carrying the HTTP
     * reason message when there is one. Any other code has its error body parsed as APIError and
     * wrapped in an APIException; for example, a 404 with a JSON error body gives an APIException.
     * If parsing throws IOException, the result falls back to a plain HttpException.
     */
    private Exception evaluateException(Response response) {
        //Return an SDKException when it is a 500 error
        if(response.code() == SdkConstants.INTERNAL_SERVER_ERROR_CODE) {
            String errorMessage = response.message();
            SDKError error = errorMessage != null ? new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, errorMessage) : new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR);
            return new SDKException(error);
        } else {
            // Uses the converter factories configured on the injected Retrofit; the empty
            // annotation array means no extra qualifiers.
            Converter<ResponseBody, APIError> errorConverter = retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
            try {
                APIError apiError = errorConverter.convert(response.errorBody());
                return new APIException(apiError);
            } catch (IOException e) {
                return new HttpException(response);
            }
        }
    }

}
