/*
 * Wraps the check-in SDK for the app as one process-wide instance: the constructor builds the SDK
 * configuration with the server URL passed through HttpHelper.resolveUrl, and each public
 * operation turns an SDK observable into calls on one of the callback interfaces, logging
 * failures. The profile and the terms flag live in private shared preferences, and the profile,
 * payment, phone and travelcard operations store the profile only after the server call has
 * completed. The checkedIn flag lives in memory only and is set by check-in, check-out and
 * fetchCurrentTrack. The static half builds and posts or cancels the notifications under ids 201
 * to 205 on one channel.
 */
package ch.glue.fagime.util.quaberen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.glue.fagime.R;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.model.swisspass.TravelerEx;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.LocationServiceHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.access.LogLevel;
import ch.quaberen.mobile.android.sdk.access.QuaberenAccessManager;
import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.exception.SDKError;
import ch.quaberen.mobile.android.sdk.exception.SDKException;
import ch.quaberen.mobile.android.sdk.registration.model.Customer;
import ch.quaberen.mobile.android.sdk.station.model.SearchOptions;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's side of the quaberen SDK: the one place that configures QuaberenAccessManager (its
 * server through the backend setting), keeps the quaberen profile and the app's check-in state,
 * turns the SDK's calls into the Quaberen*Callbacks of this package and posts the notifications of
 * the check-in.
 */
public final class QuaberenHelper {

    private static final String TAG = QuaberenHelper.class.getSimpleName();

    /**
     * NOT_LOADED until the first loadMasterData, LOADING while a load runs, then LOADED or ERROR;
     * from LOADED or ERROR, another loadMasterData loads again.
     */
    public enum MasterDataState {
        NOT_LOADED,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * The check-in backend; its host goes through the backend setting (HttpHelper.resolveUrl).
     */
    private static final String SERVER_URL = "https://quaberen.example/quaberen/";
    /**
     * The app's account at the check-in backend (sent as basic authorization).
     */
    private static final String APP_USERNAME = "fagime";
    private static final String APP_PASSWORD = "fagime";
    /**
     * Handed to the SDK configuration as it is; it is unrelated to NOTIFICATION_CHANNEL_ID, the
     * channel on which the notifications built here are posted.
     */
    private static final int CHANNEL_ID = 1;

    /**
     * The profile and the terms flag are kept in this preferences file under the two keys below;
     * getPreferences opens it from the application context.
     */
    private static final String PREFS_NAME = "quaberen_prefs";
    private static final String KEY_USER = "quaberen_user";
    private static final String KEY_TERMS_OF_SERVICE_ACCEPTED = "terms_of_service_accepted";

    /**
     * The SDK's location service runs in the foreground with the tracking notification under this
     * id, and QuaberenService attaches to it.
     */
    private static final int TRACKING_NOTIFICATION_ID = 201;
    /**
     * The five notification ids run from 201 to 205 without gaps; isNotificationIdUsedForQuaberen
     * tests exactly that range, so a new id has to fall inside it or the range has to grow.
     */
    private static final int CHECKOUT_REMINDER_NOTIFICATION_ID = 202;
    private static final int AUTO_CHECKOUT_NOTIFICATION_ID = 203;
    private static final int NO_LOCATION_SERVICES_NOTIFICATION_ID = 204;
    private static final int NO_CONNECTIVITY_NOTIFICATION_ID = 205;
    private static final String NOTIFICATION_CHANNEL_ID = "quaberen";

    /**
     * The backend's date form, parsed and formatted with Locale.US, while the Swiss form below
     * uses Locale.GERMAN.
     */
    private static final String QUABEREN_DATE_PATTERN = "yyyy-MM-dd";
    private static final String SWISS_DATE_PATTERN = "dd.MM.yyyy";

    /**
     * Created lazily by getInstance and then kept; it holds only the application context, so no
     * activity passed in is retained.
     */
    private static QuaberenHelper instance;

    private final Context context;
    private final QuaberenAccessManager accessManager;

    private MasterDataState masterDataState = MasterDataState.NOT_LOADED;
    /**
     * Callers waiting for the running master-data load; the list is emptied each time a load ends,
     * so each callback hears of at most one outcome per registration.
     */
    private final List<QuaberenLoadMasterDataCallback> masterDataCallbacks = new ArrayList<>();
    /**
     * Held in memory only, so after a process restart it is false until checkIn succeeds or
     * fetchCurrentTrack finds a running trip.
     */
    private boolean checkedIn;

    private QuaberenHelper(@NonNull Context context) {
        this.context = context.getApplicationContext();
        final Context appContext = this.context;
        // The server URL goes through HttpHelper.resolveUrl only here, once per process; a backend
        // property set after the first getInstance does not reach the SDK. The notification
        // supplier given to the SDK builds the tracking notification without posting it, since
        // post is false.
        SDKConfiguration configuration = new SDKConfiguration(HttpHelper.resolveUrl(SERVER_URL), APP_USERNAME, APP_PASSWORD,
                CHANNEL_ID, LogLevel.DEAFULT, () -> updateTrackingNotification(appContext, false),
                () -> Locale.getDefault().getLanguage());
        accessManager = new QuaberenAccessManager(appContext, configuration);
    }

    /**
     * Synchronized so that two threads calling it first at the same time share one instance; only
     * the first caller's context is used, as its application context.
     */
    public static synchronized QuaberenHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new QuaberenHelper(context);
        }
        return instance;
    }

    // ------- Terms of service and profile -------

    public boolean isTermsOfServiceAccepted() {
        // False when the key has never been written.
        return getPreferences().getBoolean(KEY_TERMS_OF_SERVICE_ACCEPTED, false);
    }

    public void setTermsOfServiceAccepted(boolean accepted) {
        getPreferences().edit().putBoolean(KEY_TERMS_OF_SERVICE_ACCEPTED, accepted).apply();
    }

    /**
     * @return the stored quaberen profile (stored once registered), or null if none is stored
     */
    @Nullable
    public QuaberenUser loadQuaberenUser() {
        // The profile is stored as the JSON text from QuaberenUser.toJsonObjectString and rebuilt
        // from that text on each call, so each call returns a new object.
        String json = getPreferences().getString(KEY_USER, null);
        return json == null ? null : new QuaberenUser(json);
    }

    private void saveQuaberenUser(@NonNull QuaberenUser user) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a loadQuaberenUser right after this sees the new profile.
        getPreferences().edit().putString(KEY_USER, user.toJsonObjectString()).apply();
    }

    /**
     * A profile is valid once it is registered: it is stored with everything the registration
     * needs.
     */
    public boolean isProfileValid() {
        // All five text fields must be non-empty and a payment method present; the travelcard
        // number and postcode are not required. This check guards fetchCurrentTrack and both
        // travel-day calls.
        QuaberenUser user = loadQuaberenUser();
        return user != null
                && !TextUtils.isEmpty(user.getFirstName())
                && !TextUtils.isEmpty(user.getLastName())
                && !TextUtils.isEmpty(user.getDateOfBirth())
                && !TextUtils.isEmpty(user.getEmail())
                && !TextUtils.isEmpty(user.getPhoneNumber())
                && user.getActivePaymentInfo() != null;
    }

    /**
     * A new profile pre-set from the ticketing user (e-mail, its confirmed mobile number, its active
     * payment method if quaberen takes it) and, if asked, from the SwissPass user (name, date of
     * birth, e-mail, travelcard number and postcode, reduced fare), which wins where it has a value.
     */
    @NonNull
    public static QuaberenUser createPreSetQuaberenUser(@NonNull Context context, boolean copySwissPassData) {
        QuaberenUser quaberenUser = new QuaberenUser();
        // The ticketing user's data is copied first, so the travelcard data applied after it
        // replaces the e-mail wherever that data has a non-empty one.
        User user = UserHelper.getCurrentUser(context);
        quaberenUser.setEmail(user.getEmail());
        quaberenUser.setPhoneNumber(user.getPhonenumber());
        DataTransAliasPaymentInfo paymentInfo = user.getActivePaymentAlias();
        // The payment method is carried over only when PaymentMethodHelper accepts its option
        // name; otherwise the new profile has none and fails isProfileValid until one is set.
        if (paymentInfo != null && paymentInfo.getPaymentOpt() != null
                && PaymentMethodHelper.isSupportedByQuaberen(paymentInfo.getPaymentOpt().getName())) {
            quaberenUser.setActivePaymentInfo(paymentInfo);
        }
        Traveler swissPassUser = copySwissPassData ? SwissPassHelper.getSwissPassUser(context) : null;
        if (swissPassUser != null) {
            quaberenUser.setFirstName(swissPassUser.getFirstName());
            quaberenUser.setLastName(swissPassUser.getLastName());
            // A missing or malformed date makes the conversion throw IllegalArgumentException,
            // which is caught so that the rest of the travelcard data is still copied and the date
            // of birth stays unset; "31.12.1985" becomes "1985-12-31".
            try {
                quaberenUser.setDateOfBirth(convertSwissDateStringIntoQuaberenDateString(swissPassUser.getDateOfBirth()));
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "SwissPass user without date of birth");
            }
            quaberenUser.setReduced(swissPassUser.isReduced());
            // Only the extended traveler type carries e-mail, card number and postcode; the
            // reduced-fare flag above comes from any traveler.
            if (swissPassUser instanceof TravelerEx) {
                TravelerEx swissPassUserEx = (TravelerEx) swissPassUser;
                if (!TextUtils.isEmpty(swissPassUserEx.getEmail())) {
                    quaberenUser.setEmail(swissPassUserEx.getEmail());
                }
                quaberenUser.setSwissPassNumber(swissPassUserEx.getCkm());
                quaberenUser.setSwissPassZipCode(swissPassUserEx.getZipCode());
            }
        }
        return quaberenUser;
    }

    /**
     * Registers the customer with the check-in backend and stores the profile.
     */
    public void registerQuaberenUser(@NonNull QuaberenUser user, @NonNull QuaberenCallback<QuaberenUser> callback) {
        // The value handler ignores what it receives; the profile is saved and success is reported
        // only on completion, so a failed registration leaves the stored profile as it was.
        accessManager.getCustomerService().registerCustomer(createCustomer(user)).subscribe(ignored -> {
        }, error -> {
            Logger.e(TAG, "Registering quaberen user failed", error);
            callback.onError(error);
        }, () -> {
            saveQuaberenUser(user);
            callback.onSuccess(user);
        });
    }

    /**
     * Sends the whole profile as the customer's data and stores it.
     */
    public void updateQuaberenUser(@NonNull QuaberenUser user, @NonNull QuaberenCallback<QuaberenUser> callback) {
        // As with registration, the profile is stored only on completion, and on error the stored
        // one stays unchanged.
        accessManager.getCustomerService().updateCustomer(createCustomer(user)).subscribe(ignored -> {
        }, error -> {
            Logger.e(TAG, "Updating quaberen user failed", error);
            callback.onError(error);
        }, () -> {
            saveQuaberenUser(user);
            callback.onSuccess(user);
        });
    }

    /**
     * Sends the payment method as the customer's and stores it in the profile.
     */
    public void updatePaymentMethod(@NonNull DataTransAliasPaymentInfo paymentInfo, @NonNull QuaberenPaymentMethodUpdateCallback callback) {
        // Starts from the stored profile, so its other fields are sent again unchanged; without a
        // stored profile a bare one holding only the payment method is sent and, on completion,
        // stored.
        QuaberenUser stored = loadQuaberenUser();
        QuaberenUser user = stored != null ? stored : new QuaberenUser();
        user.setActivePaymentInfo(paymentInfo);
        accessManager.getCustomerService().updateCustomer(createCustomer(user)).subscribe(ignored -> {
        }, error -> {
            Logger.e(TAG, "Updating payment method failed", error);
            callback.onQuaberenPaymentMethodUpdateError(error);
        }, () -> {
            saveQuaberenUser(user);
            callback.onQuaberenPaymentMethodUpdateSuccess(user);
        });
    }

    /**
     * The profile as the SDK's customer: the payment method as its quaberen type and the card's
     * alias, holder and expiry as stored (encrypted) with the payment method.
     */
    @NonNull
    private Customer createCustomer(@NonNull QuaberenUser user) {
        // Name, birth date, e-mail and phone are copied as they are, null or empty included.
        Customer customer = new Customer();
        customer.setForename(user.getFirstName());
        customer.setSurname(user.getLastName());
        customer.setBirthdate(user.getDateOfBirth());
        customer.setEmail(user.getEmail());
        customer.setPhone(user.getPhoneNumber());
        DataTransAliasPaymentInfo paymentInfo = user.getActivePaymentInfo();
        if (paymentInfo != null) {
            PaymentOption paymentOption = paymentInfo.getPaymentOpt();
            // A payment info without an option leaves the customer's payment method null;
            // otherwise PaymentMethodHelper maps the option name to the SDK's type.
            customer.setPaymentMethod(paymentOption != null ? PaymentMethodHelper.getQuaberenPaymentMethodType(paymentOption.getName()) : null);
            // The alias comes from the encrypted payment method decoded through UserHelper; card
            // holder and expiry are added only for a credit-card alias, and other alias types send
            // the alias alone.
            AliasPaymentMethod aliasPaymentMethod = paymentInfo.getEncryptedPm() != null
                    ? UserHelper.extractAliasPaymentMethodFromEncryptedPmString(context, paymentInfo.getEncryptedPm()) : null;
            if (aliasPaymentMethod != null) {
                customer.setAlias(aliasPaymentMethod.getAlias());
                if (aliasPaymentMethod instanceof AliasPaymentMethodCreditCard) {
                    AliasPaymentMethodCreditCard creditCard = (AliasPaymentMethodCreditCard) aliasPaymentMethod;
                    customer.setNameOnCard(creditCard.getCardHolder());
                    customer.setExpirationMonth(creditCard.getExpiryDateMonth());
                    customer.setExpirationYear(creditCard.getExpiryDateYear());
                }
            }
        }
        // The travelcard number and postcode are sent together, and only when the number is
        // non-empty.
        if (!TextUtils.isEmpty(user.getSwissPassNumber())) {
            customer.setCkm(user.getSwissPassNumber());
            customer.setSwissPassValidationPlz(user.getSwissPassZipCode());
        }
        return customer;
    }

    /**
     * Sends the new number as the customer's phone and stores it in the profile.
     */
    public void updatePhoneNumber(@NonNull String phoneNumber, @NonNull QuaberenPhoneNumberUpdateCallback callback) {
        // Only the phone is set on this customer, unlike the whole profile sent by
        // updateQuaberenUser; on completion the stored profile, or a new empty one, takes the
        // number and is saved.
        Customer customer = new Customer();
        customer.setPhone(phoneNumber);
        accessManager.getCustomerService().updateCustomer(customer).subscribe(ignored -> {
        }, error -> {
            Logger.e(TAG, "Updating phone number failed", error);
            callback.onQuaberenPhoneNumberUpdateError(error);
        }, () -> {
            QuaberenUser user = loadQuaberenUser();
            user = user != null ? user : new QuaberenUser();
            user.setPhoneNumber(phoneNumber);
            saveQuaberenUser(user);
            callback.onQuaberenPhoneNumberUpdateSuccess(user);
        });
    }

    /**
     * Links the travelcard to the customer and stores its number and postcode in the profile.
     */
    public void linkSwissPass(@NonNull String swissPassNumber, int zipCode, @NonNull QuaberenCallback<String> callback) {
        // This observable carries no value, so the first handler runs on completion; without a
        // stored profile the link is still reported as successful, but nothing is stored locally.
        accessManager.getCustomerService().linkSwissPassCard(swissPassNumber, zipCode).subscribe(() -> {
            QuaberenUser user = loadQuaberenUser();
            if (user != null) {
                user.setSwissPassNumber(swissPassNumber);
                user.setSwissPassZipCode(zipCode);
                saveQuaberenUser(user);
            }
            callback.onSuccess(swissPassNumber);
        }, error -> {
            Logger.e(TAG, "Linking SwissPass failed", error);
            callback.onError(error);
        });
    }

    /**
     * Unlinks the travelcard and clears it from the profile; the success names the number that was
     * linked.
     */
    public void unlinkSwissPass(@NonNull QuaberenCallback<String> callback) {
        // The number is read before it is cleared so that the success can name it; with no stored
        // profile or no number the success gets an empty string, and the postcode is reset to 0.
        accessManager.getCustomerService().unlinkSwissPassCard().subscribe(() -> {
            QuaberenUser user = loadQuaberenUser();
            String swissPassNumber = user != null ? user.getSwissPassNumber() : null;
            if (user != null) {
                user.setSwissPassNumber(null);
                user.setSwissPassZipCode(0);
                saveQuaberenUser(user);
            }
            callback.onSuccess(swissPassNumber != null ? swissPassNumber : "");
        }, error -> {
            Logger.e(TAG, "Unlinking SwissPass failed", error);
            callback.onError(error);
        });
    }

    public void fetchTravelCards(boolean fetchFromSwissPass, @NonNull QuaberenTravelCardsCallback callback) {
        // The flag is passed straight to the SDK's getAbos; the list goes to the callback as
        // received, and errors are logged and passed on unchanged.
        accessManager.getAboService().getAbos(fetchFromSwissPass).subscribe(
                (List<AboResponse> travelCards) -> callback.onTravelCardsSuccess(travelCards),
                error -> {
                    Logger.e(TAG, "Fetching travel cards failed", error);
                    callback.onTravelCardsError(error);
                });
    }

    // ------- Master data and stations -------

    public MasterDataState getMasterDataState() {
        return masterDataState;
    }

    /**
     * Loads the stations and fare networks; a callback given while they are loading is told when
     * that load ends.
     */
    public void loadMasterData(@Nullable QuaberenLoadMasterDataCallback callback) {
        // The callback is added before the LOADING check so that a caller arriving mid-load is
        // still told; a callback that is already waiting is kept once. For example, A calls and
        // the state becomes LOADING; B calls, is added and returns; when the load ends, A and B
        // are both told and the list is emptied.
        if (callback != null && !masterDataCallbacks.contains(callback)) {
            masterDataCallbacks.add(callback);
        }
        if (masterDataState == MasterDataState.LOADING) {
            return;
        }
        // From NOT_LOADED, LOADED or ERROR a new load starts, so calling again after a success
        // reloads.
        masterDataState = MasterDataState.LOADING;
        accessManager.getMasterDataService().loadMasterData().subscribe(() -> {
            masterDataState = MasterDataState.LOADED;
            // takeMasterDataCallbacks copies and clears the list before anyone is notified, so a
            // callback that calls loadMasterData again starts a fresh list instead of changing the
            // one being iterated.
            for (QuaberenLoadMasterDataCallback pending : takeMasterDataCallbacks()) {
                pending.onLoadMasterDataSuccess();
            }
        }, error -> {
            Logger.e(TAG, "Loading master data failed", error);
            masterDataState = MasterDataState.ERROR;
            for (QuaberenLoadMasterDataCallback pending : takeMasterDataCallbacks()) {
                pending.onLoadMasterDataError(error);
            }
        });
    }

    private List<QuaberenLoadMasterDataCallback> takeMasterDataCallbacks() {
        List<QuaberenLoadMasterDataCallback> callbacks = new ArrayList<>(masterDataCallbacks);
        masterDataCallbacks.clear();
        return callbacks;
    }

    public void requestStationUpdates() {
        accessManager.getStationService().requestStationUpdates();
    }

    public void stopStationUpdates() {
        accessManager.getStationService().stopStationUpdates();
    }

    /**
     * The stations nearest to the last location, nearest first, at most maxCount.
     */
    @NonNull
    public List<Station> getClosestStations(int maxCount) {
        // When the SDK's list fits within maxCount it is returned as it is; otherwise a copy of
        // its first maxCount entries is returned. With 7 stations and maxCount 5, entries 0 to 4
        // are returned.
        List<Station> stations = accessManager.getStationService().getClosestStations();
        return stations.size() > maxCount ? new ArrayList<>(stations.subList(0, maxCount)) : stations;
    }

    public void searchStations(@NonNull String searchText, boolean orderByDistance, int maxCount, @NonNull QuaberenStationsSearchCallback callback) {
        // A not-registered error gets its own callback and is not logged; any other error is
        // logged and passed on.
        accessManager.getStationService().searchStations(new SearchOptions(searchText, orderByDistance, maxCount)).subscribe(
                callback::onStationsSearchSuccess,
                error -> {
                    if (isNotRegisteredError(error)) {
                        callback.onStationsSearchNotRegistered();
                    } else {
                        Logger.e(TAG, "Station search failed", error);
                        callback.onStationsSearchError(error);
                    }
                });
    }

    // ------- Check-in, check-out and the running trip -------

    public boolean isCheckedIn() {
        return checkedIn;
    }

    /**
     * Checks in at the station, or in place at the nearest station when none is given, with the
     * profile's fare. A check-in while checked in, or while one is running, is ignored.
     */
    public void checkIn(@Nullable Station station, boolean checkInInPlace, int travelClass, @NonNull QuaberenCheckInCallback callback) {
        // Only the in-memory flag is checked here; a check-in already running on the server is
        // caught below through MULTIPLE_CONCURRENT_CHECKINS and is reported as ignored as well.
        if (checkedIn) {
            callback.onCheckInIgnored();
            return;
        }
        // Without a given station the nearest known one is used; if none is known, a
        // NO_TRACKING_POINT_FOUND error is reported before any request, and getErrorMessage shows
        // it as the no-location text.
        if (station == null) {
            List<Station> closestStations = accessManager.getStationService().getClosestStations();
            station = closestStations.isEmpty() ? null : closestStations.get(0);
        }
        if (station == null) {
            callback.onCheckInError(new SDKException(new SDKError(SDKError.Code.NO_TRACKING_POINT_FOUND)));
            return;
        }
        QuaberenUser user = loadQuaberenUser();
        CheckinRequest request = new CheckinRequest();
        // The fare is reduced only when a stored profile is marked reduced, and full otherwise,
        // including when no profile is stored.
        request.setFare(user != null && user.isReduced() ? Fare.REDUCED : Fare.FULL);
        request.setTravellingClass(travelClass);
        request.setStartStationDidok(station.getDidok());
        // An in-place check-in marks the start station as chosen automatically, any other check-in
        // as chosen manually.
        request.setStartStationChangeState(checkInInPlace ? StationChangeState.AUTOMATIC : StationChangeState.MANUALLY);
        accessManager.getTrackService().checkin(request).subscribe(track -> {
            // The flag is set only on success, so a failed or ignored check-in leaves it false.
            checkedIn = true;
            callback.onCheckInSuccess(track);
        }, error -> {
            if (error instanceof SDKException && ((SDKException) error).getSDKError().getErrorCode() == SDKError.Code.MULTIPLE_CONCURRENT_CHECKINS) {
                callback.onCheckInIgnored();
            } else {
                Logger.e(TAG, "Check-in failed", error);
                callback.onCheckInError(error);
            }
        });
    }

    /**
     * Checks out at the station, or where the trip's last location is when none is given.
     */
    public void checkOut(@Nullable Station station, boolean checkOutInPlace, @NonNull QuaberenCheckOutCallback callback) {
        // Nothing here checks checkedIn: the request is always sent, and a null station sends a
        // null end station. The flag is cleared only on success, so an error leaves it as it was.
        CheckoutRequest request = new CheckoutRequest();
        request.setEndStationDidok(station != null ? station.getDidok() : null);
        request.setEndStationChangeState(checkOutInPlace ? StationChangeState.AUTOMATIC : StationChangeState.MANUALLY);
        accessManager.getTrackService().checkout(request).subscribe(response -> {
            checkedIn = false;
            callback.onCheckOutSuccess(response);
        }, error -> {
            Logger.e(TAG, "Check-out failed", error);
            callback.onCheckOutError(error);
        });
    }

    /**
     * Asks the backend for the running trip; its answer sets the app's check-in state.
     */
    public void fetchCurrentTrack(@NonNull QuaberenTrackStateCallback callback) {
        // An invalid profile is reported as not registered without asking the server, and the flag
        // is cleared.
        if (!isProfileValid()) {
            checkedIn = false;
            callback.onCurrentTrackNotRegistered();
            return;
        }
        // A track means checked in; NO_TRACK_FOUND, or completion without a track, means not
        // checked in; a not-registered error clears the flag too. Any other error leaves the flag
        // unchanged.
        accessManager.getTrackService().getCurrentTrack().subscribe((Track track) -> {
            checkedIn = true;
            callback.onCurrentTrackSuccess(track);
        }, error -> {
            if (error instanceof APIException && ((APIException) error).getAPIError().getErrorCode() == APIError.Code.NO_TRACK_FOUND) {
                checkedIn = false;
                callback.onCurrentTrackNotCheckedIn();
            } else if (isNotRegisteredError(error)) {
                checkedIn = false;
                callback.onCurrentTrackNotRegistered();
            } else {
                Logger.e(TAG, "Fetching current track failed", error);
                callback.onCurrentTrackError(error);
            }
        }, () -> {
            // Completion without a value is treated the same as NO_TRACK_FOUND.
            checkedIn = false;
            callback.onCurrentTrackNotCheckedIn();
        });
    }

    /**
     * Tells the backend that the control ticket was shown, explicitly opened or on the app's
     * return to the foreground.
     */
    public void ticketShown(boolean explicitlyOpened) {
        accessManager.getEventReportingService().ticketShown(explicitlyOpened);
    }

    // ------- Travel days -------

    /**
     * Reports the current travel day (dd.MM.yyyy) and its best price so far ("12.50 CHF").
     */
    public void fetchCurrentTravelDay(@NonNull QuaberenCurrentTravelDayCallback callback) {
        if (!isProfileValid()) {
            callback.onCurrentTravelDayNotRegistered();
            return;
        }
        accessManager.getTravelDayService().getCurrentTravelDay(true).subscribe((TravelDay travelDay) -> {
            // The day is formatted as dd.MM.yyyy, or is null when the SDK gives none; a missing
            // best price counts as zero. The price is rounded half up to two places, so 12.345
            // gives "12.35 CHF" and no price gives "0.00 CHF".
            String day = travelDay.getDay() != null ? new SimpleDateFormat(SWISS_DATE_PATTERN, Locale.GERMAN).format(travelDay.getDay()) : null;
            BigDecimal bestPrice = travelDay.getBestPrice() != null ? travelDay.getBestPrice() : BigDecimal.ZERO;
            callback.onCurrentTravelDaySuccess(day, bestPrice.setScale(2, RoundingMode.HALF_UP).toPlainString() + " CHF");
        }, error -> {
            if (isNotRegisteredError(error)) {
                callback.onCurrentTravelDayNotRegistered();
            } else {
                Logger.e(TAG, "Fetching current travel day failed", error);
                callback.onCurrentTravelDayError(error);
            }
        });
    }

    /**
     * The travel days of the last 90 days, newest first.
     */
    public void fetchPastTravelDays(@NonNull QuaberenPastTravelDaysCallback callback) {
        if (!isProfileValid()) {
            callback.onPastTravelDaysNotRegistered();
            return;
        }
        // The list goes to the callback as the SDK returns it; not-registered errors are told
        // apart from the rest, as in the station search.
        accessManager.getTravelDayService().getTravelDays(true).subscribe(callback::onPastTravelDaysSuccess, error -> {
            if (isNotRegisteredError(error)) {
                callback.onPastTravelDaysNotRegistered();
            } else {
                Logger.e(TAG, "Fetching past travel days failed", error);
                callback.onPastTravelDaysError(error);
            }
        });
    }

    // ------- Errors -------

    private static boolean isNotRegisteredError(Throwable error) {
        // Only an SDKException with CUSTOMER_NOT_REGISTERED counts; an APIException never does.
        return error instanceof SDKException && ((SDKException) error).getSDKError().getErrorCode() == SDKError.Code.CUSTOMER_NOT_REGISTERED;
    }

    /**
     * The text to show the user for an error of the SDK, the backend or the app's own
     * QuaberenException (its message, or for code 1000 the automatic check-out).
     */
    @NonNull
    public static String getErrorMessage(@NonNull Context context, @Nullable Throwable error) {
        // The cases are checked in order: QuaberenException's message, then its code 1000; an
        // APIException's own message; three SDK codes mapped to strings; any IOException as no
        // connectivity. Everything else falls through to the unknown-error text, including null, a
        // QuaberenException with neither message nor code 1000, an APIException without a message,
        // and any other SDK code.
        if (error instanceof QuaberenException) {
            QuaberenException exception = (QuaberenException) error;
            if (!TextUtils.isEmpty(exception.getMessage())) {
                return exception.getMessage();
            }
            if (exception.isCodeValid() && exception.getCode() == 1000) {
                return context.getString(R.string.qapp_error_automatic_check_out);
            }
        } else if (error instanceof APIException) {
            APIError apiError = ((APIException) error).getAPIError();
            if (apiError != null && !TextUtils.isEmpty(apiError.getErrorMessage())) {
                return apiError.getErrorMessage();
            }
        } else if (error instanceof SDKException) {
            switch (((SDKException) error).getSDKError().getErrorCode()) {
                case SDKError.Code.CUSTOMER_NOT_REGISTERED:
                    return context.getString(R.string.quaberen_sdk_error_not_registered);
                case SDKError.Code.NO_TRACKING_POINT_FOUND:
                    return context.getString(R.string.qapp_error_no_location);
                case SDKError.Code.NO_TRACK_FOR_CHECKOUT:
                    return context.getString(R.string.qapp_error_not_checked_in);
                default:
                    break;
            }
        } else if (error instanceof IOException) {
            return context.getString(R.string.quaberen_status_no_connectivity);
        }
        return context.getString(R.string.qapp_error_unknown);
    }

    // ------- Dates -------

    /**
     * "1990-03-05" gives "05.03.1990"; null or an unparsable date gives null.
     */
    @Nullable
    public static String convertQuaberenDateStringIntoSwissDateString(@Nullable String quaberenDateString) {
        if (quaberenDateString == null) {
            return null;
        }
        try {
            // This parse keeps SimpleDateFormat's default leniency, unlike the other direction, so
            // "1990-02-30" rolls over to "02.03.1990" instead of giving null.
            return new SimpleDateFormat(SWISS_DATE_PATTERN, Locale.GERMAN).format(new SimpleDateFormat(QUABEREN_DATE_PATTERN, Locale.US).parse(quaberenDateString));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "05.03.1990" gives "1990-03-05".
     *
     * @throws IllegalArgumentException if the text is not a date in the Swiss form
     */
    @NonNull
    public static String convertSwissDateStringIntoQuaberenDateString(@Nullable String swissDateString) throws IllegalArgumentException {
        if (swissDateString == null) {
            throw new IllegalArgumentException("No date");
        }
        try {
            SimpleDateFormat swissFormat = new SimpleDateFormat(SWISS_DATE_PATTERN, Locale.GERMAN);
            // Non-lenient parsing makes "31.02.1990" throw instead of rolling into March; the
            // ParseException comes out as IllegalArgumentException, which createPreSetQuaberenUser
            // catches.
            swissFormat.setLenient(false);
            return new SimpleDateFormat(QUABEREN_DATE_PATTERN, Locale.US).format(swissFormat.parse(swissDateString));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ------- Location services -------

    /**
     * The ticket may only be shown while the check-in can follow the trip: without the GPS and
     * network location the activity is finished.
     *
     * @return true if the activity was finished
     */
    public static boolean finishActivityIfNoLocationServicesAvailable(@NonNull Activity activity) {
        // The GPS and network providers must both be on; with either one off, the activity is
        // finished and true is returned.
        boolean available = LocationServiceHelper.isGpsProviderEnabled(activity) && LocationServiceHelper.isNetworkProviderEnabled(activity);
        if (!available) {
            Logger.d(TAG, "No location services, finishing " + activity.getClass().getSimpleName());
            activity.finish();
        }
        return !available;
    }

    // ------- Notifications -------

    public static boolean isNotificationIdUsedForQuaberen(int notificationId) {
        // The range is inclusive: ids 201 to 205 give true, while 200 and 206 give false.
        return notificationId >= TRACKING_NOTIFICATION_ID && notificationId <= NO_CONNECTIVITY_NOTIFICATION_ID;
    }

    /**
     * The tracking notification as shown now, or null if it is not shown.
     */
    @Nullable
    public static StatusBarNotification findTrackingStatusBarNotification(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications needs API 23, so below that this method always returns null; it
        // lists only this app's notifications, so matching by id alone is enough.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                if (notification.getId() == TRACKING_NOTIFICATION_ID) {
                    return notification;
                }
            }
        }
        return null;
    }

    /**
     * Builds the notification shown while checked in (the SDK's location service shows it too),
     * and posts it if asked to.
     */
    @NonNull
    public static Notification updateTrackingNotification(@NonNull Context context, boolean post) {
        // Built as ongoing and not auto-cancelled, so a tap does not remove it; with post false it
        // is only returned, which is how the SDK configuration's supplier uses it.
        Notification notification = buildNotification(context, R.string.qapp_notification_tracking_title,
                context.getString(R.string.qapp_notification_tracking_text), true);
        if (post) {
            notify(context, TRACKING_NOTIFICATION_ID, notification);
        }
        return notification;
    }

    public static void updateCheckoutReminderNotification(@NonNull Context context, boolean show) {
        // show false passes null, which makes updateNotification cancel this id.
        updateNotification(context, CHECKOUT_REMINDER_NOTIFICATION_ID, show ? context.getString(R.string.qapp_notification_checkout_reminder) : null);
    }

    public static void updateAutoCheckoutNotification(@NonNull Context context, boolean show) {
        updateNotification(context, AUTO_CHECKOUT_NOTIFICATION_ID, show ? context.getString(R.string.qapp_error_automatic_check_out) : null);
    }

    /**
     * Shows the warning while the location services are off, and removes it once they are on.
     */
    public static void updateNoLocationServicesNotification(@NonNull Context context, boolean locationServicesAvailable) {
        updateNotification(context, NO_LOCATION_SERVICES_NOTIFICATION_ID, locationServicesAvailable ? null : context.getString(R.string.qapp_status_no_location_services));
    }

    /**
     * Shows the text as the connectivity warning; null removes the warning.
     */
    public static void updateNoConnectivityNotification(@NonNull Context context, @Nullable String text) {
        updateNotification(context, NO_CONNECTIVITY_NOTIFICATION_ID, text);
    }

    /**
     * Null cancels whatever is shown under the id; any other text posts it, or replaces the one
     * already shown, with the general title, not ongoing and removed on tap.
     */
    private static void updateNotification(@NonNull Context context, int notificationId, @Nullable String text) {
        if (text == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } else {
            notify(context, notificationId, buildNotification(context, R.string.qapp_notification_title, text, false));
        }
    }

    private static void notify(@NonNull Context context, int notificationId, @NonNull Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * A tap opens the app on the QUABEREN tab.
     */
    @NonNull
    private static Notification buildNotification(@NonNull Context context, int titleResId, @NonNull String text, boolean ongoing) {
        // The channel is created on every build from API 26 on; creating an existing channel again
        // keeps any settings the user has changed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.qapp_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // The activity is named by its class name string; NEW_TASK lets it start from a
        // non-activity context, and CLEAR_TOP closes any activities above a running MainActivity.
        Intent intent = new Intent().setClassName(context, "ch.glue.fagime.activities.MainActivity")
                .putExtra("switchToQuaberenTab", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The title resource id is used as the request code, so the tracking notification and the
        // general ones get separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one, and an explicit mutability flag is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, titleResId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setContentTitle(context.getString(titleResId))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build();
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
