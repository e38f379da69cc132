/*
 * Turns Retrofit responses into RxJava streams and gives its subclasses shared helpers, all taken
 * from one ServiceWrapper in the constructor. A successful response becomes its body. A failure
 * with the internal-server-error code becomes an SDKException. Any other failure is decoded from
 * the error body into an APIException, and if that decoding fails, a tracking event is recorded
 * and Retrofit's HttpException is emitted instead. The applySchedulers overloads run subscription
 * work on the IO scheduler and deliver results on the main scheduler.
 */
package ch.quaberen.mobile.android.sdk.api;

import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.utils.helper.SdkConstants;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BaseService {

  protected final Retrofit retrofit;
  protected final SchedulerWrapper schedulerWrapper;
  protected final EventCreator eventCreator;
  protected final UserCredentialsRepository userCredentialsRepository;

  /**
   * Reads the four collaborators from the wrapper once; the wrapper itself is not stored.
   */
  public BaseService(ServiceWrapper serviceWrapper) {
    retrofit = serviceWrapper.getRetrofit();
    schedulerWrapper = serviceWrapper.getSchedulerWrapper();
    eventCreator = serviceWrapper.getEventCreator();
    userCredentialsRepository = serviceWrapper.getUserCredentialsRepository();
  }

  /**
   * Apply HTTP Error handling for Observable
   *
   * @param response the Response
   */
  public <R> Observable<R> applyHTTPErrorHandling(Response<R> response) {
    if (!response.isSuccessful()) {
      // Server-error responses skip body decoding and become an SDKException with
      // UNKNOWN_SDK_ERROR, carrying the HTTP reason phrase when there is one.
      if (response.code() == SdkConstants.INTERNAL_SERVER_ERROR_CODE) {
        SDKError sdkError;
        if (response.message() != null) {
          sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, response.message());
        } else {
          sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR);
        }
        return Observable.error(new SDKException(sdkError));
      }
      // The error converter comes from the same Retrofit instance, so error bodies are parsed by
      // the same converter factories as success bodies; no annotations are needed to select it.
      Converter<ResponseBody, APIError> errorConverter =
              retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
      try {
        return Observable
                .error(new APIException(errorConverter.convert(response.errorBody())));
      } catch (IOException e) {
        // If the error body cannot be read or parsed, an OTHER event records the failure message,
        // and the caller gets HttpException, which still carries the status code and raw response.
        eventCreator.createCustomEvent(Event.EventType.OTHER, "Technical Problem - Failure: " + e.getMessage());
        return Observable.error(new HttpException(response));
      }
    }

    // RxJava 2 rejects null in Observable.just, so a success without a body must not reach this
    // line; Void responses go through applyResponseHandling instead.
    return Observable.just(response.body());
  }

  /**
   * Apply HTTP Error handling for Maybe
   *
   * @param response the Response
   */
  public <R> Maybe<R> applyHttpErrorHandling(Response<R> response) {
    // Uses the same error mapping as applyHTTPErrorHandling; only the success branch below
    // differs.
    if (!response.isSuccessful()) {
      if (response.code() == SdkConstants.INTERNAL_SERVER_ERROR_CODE) {
        SDKError sdkError;
        if (response.message() != null) {
          sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR, response.message());
        } else {
          sdkError = new SDKError(SDKError.Code.UNKNOWN_SDK_ERROR);
        }
        return Maybe.error(new SDKException(sdkError));
      }
      Converter<ResponseBody, APIError> errorConverter =
              retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
      try {
        return Maybe
                .error(new APIException(errorConverter.convert(response.errorBody())));
      } catch (IOException e) {
        eventCreator.createCustomEvent(Event.EventType.OTHER, "Technical Problem - Failure: " + e.getMessage());
        return Maybe.error(new HttpException(response));
      }
    }

    // A 204 No Content has no body, so the Maybe completes empty instead of emitting; every other
    // success code emits the body.
    if (response.code() == 204) {
      return Maybe.empty();
    } else {
      return Maybe.just(response.body());
    }
  }

  /**
   * Apply IO and MainThread Scheduler
   */
  public <T> Observable<T> applySchedulers(Observable<T> tObservable) {
    // subscribeOn runs the upstream work, such as the HTTP call, on the IO scheduler; observeOn
    // moves onNext, onError and onComplete to the main scheduler.
    return tObservable
            .subscribeOn(schedulerWrapper.getIOScheduler())
            .observeOn(schedulerWrapper.getMainScheduler());
  }

  /**
   * Apply IO and MainThread Scheduler
   * for Maybe
   */
  public <T> Maybe<T> applySchedulers(Maybe<T> tMaybe) {
    return tMaybe
            .subscribeOn(schedulerWrapper.getIOScheduler())
            .observeOn(schedulerWrapper.getMainScheduler());
  }

  /**
   * Apply IO and MainThread Scheduler
   * for Completable
   */
  public Completable applySchedulers(Completable completable) {
    return completable
            .subscribeOn(schedulerWrapper.getIOScheduler())
            .observeOn(schedulerWrapper.getMainScheduler());
  }

  /**
   * Apply HTTP Error Response Handling
   */
  @SuppressWarnings("unchecked")
  protected Observable applyResponseHandling(Response<Void> response) {
    // A successful Void response never has a body, so a placeholder Object is emitted to give
    // subscribers an onNext; failures reuse applyHTTPErrorHandling. The raw return type is why
    // unchecked warnings are suppressed.
    if (response.isSuccessful() && response.body() == null) {
      return Observable.just(new Object());
    } else {
      return applyHTTPErrorHandling(response);
    }
  }

  /**
   * check whether a user is already registered
   * @return boolean
   */
  protected boolean isUserRegistered() {
    // Registration is judged only by whether stored user credentials are available.
    return userCredentialsRepository.isUserCredentialAvailable();
  }

  /**
   * creates {@link SDKException} from the unauthorized sdk error
   * @return {@link SDKException}
   */
  protected SDKException createUnauthorizedException() {
    // Built fresh on each call, with no message, so callers can emit it when isUserRegistered
    // returns false.
    SDKError sdkError = new SDKError(SDKError.Code.CUSTOMER_NOT_REGISTERED);
    return new SDKException(sdkError);
  }
}
