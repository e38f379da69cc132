/*
 * Prepares and undoes the environment the quaberen tests share: a TransitBackend whose URL goes
 * into the HttpHelper system property, a charged battery and enabled location providers in
 * Robolectric, and a fresh QuaberenHelper. Tests call start() before and stop() after each test,
 * and both clear the static singletons of the SDK and the app. Between those calls, the
 * helper-level registerProfile, checkInAt and checkOutAt each block until their callback fires and
 * turn an error into a test failure. All waiting goes through waitFor and idle, which run the main
 * looper so that callbacks posted to it run.
 */
package ch.glue.fagime.quaberen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import backend.TransitBackend;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenCallback;
import ch.glue.fagime.util.quaberen.QuaberenCheckInCallback;
import ch.glue.fagime.util.quaberen.QuaberenCheckOutCallback;
import ch.glue.fagime.util.quaberen.QuaberenLoadMasterDataCallback;
import ch.glue.fagime.util.quaberen.QuaberenHelper;
import ch.quaberen.mobile.android.sdk.QuaberenTestSupport;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Track;

import com.google.android.gms.location.LocationResult;


import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;



import static org.robolectric.Shadows.shadowOf;

/**
 * The transit backend stand-in (with the quaberen one under /quaberen/) behind the backend
 * setting, and the SDK as QuaberenHelper builds it. Undoes the process-wide state of the SDK and
 * the helper between tests.
 */
final class QuaberenAppSupport {

    /**
     * Set by start(); null before it, so stop() checks the backend before using it.
     */
    TransitBackend backend;
    Application app;
    QuaberenHelper helper;

    void start() throws Exception {
        // Reset first as well as in stop(), so a test that failed before its teardown leaves
        // nothing behind.
        resetProcessState();
        // The actual address is read back from baseUrl() rather than assumed from the argument.
        backend = TransitBackend.start(0);
        // Set before QuaberenHelper.getInstance and before any activity is built, so their
        // requests use this backend.
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // A sticky broadcast, so any later registration for ACTION_BATTERY_CHANGED at once
        // receives level 80 of scale 100, that is 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are reported as enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The instance field was just nulled, so this builds a new helper bound to this
        // application.
        helper = QuaberenHelper.getInstance(app);
        // Runs the work the helper's construction posted to the main looper.
        idle();
    }

    /** The payment method Visa, as the payment screen hands it back. */
    static DataTransAliasPaymentInfo visa() {
        // The option name "Visa" is the text the profile screen shows for the payment method.
        PaymentOption visa = new PaymentOption();
        visa.setName("Visa");
        DataTransAliasPaymentInfo paymentInfo = new DataTransAliasPaymentInfo();
        paymentInfo.setPaymentOpt(visa);
        return paymentInfo;
    }

    /**
     * Registers a quaberen profile the way the profile screen does (QuaberenHelper.registerQuaberenUser).
     */
    QuaberenUser registerProfile() {
        QuaberenUser user = new QuaberenUser();
        user.setFirstName("Anna");
        user.setLastName("Muster");
        user.setDateOfBirth("1990-04-01");
        user.setEmail("anna@example.org");
        user.setPhoneNumber("+41791234567");
        user.setActivePaymentInfo(visa());
        // The first entry is either the registered user or the error; expect() tells which.
        List<Object> result = new ArrayList<>();
        helper.registerQuaberenUser(user, new QuaberenCallback<QuaberenUser>() {
            @Override
            public void onSuccess(QuaberenUser registered) {
                result.add(registered);
            }

            @Override
            public void onError(Throwable error) {
                result.add(error);
            }
        });
        // The callback arrives through the main looper after the backend answers, so waitFor must
        // pump the looper while waiting.
        waitFor("registration", () -> !result.isEmpty());
        return expect(QuaberenUser.class, result.get(0));
    }

    /**
     * Checks in where the phone is, as the status screen's slider does (QuaberenHelper.checkIn).
     */
    Track checkInAt(double lat, double lng) throws Exception {
        List<Object> result = new ArrayList<>();
        // Master data is loaded first, because the station for the check-in comes from it.
        helper.loadMasterData(new QuaberenLoadMasterDataCallback() {
            @Override
            public void onLoadMasterDataSuccess() {
                result.add("loaded");
            }

            @Override
            public void onLoadMasterDataError(Throwable error) {
                result.add(error);
            }
        });
        waitFor("master data", () -> !result.isEmpty());
        // Station updates are requested before the fix arrives, so the fix is matched against
        // stations.
        helper.requestStationUpdates();
        deliverLocation(lat, lng, 12f);
        // Cleared so the wait below stops on the check-in callback, not on the leftover
        // master-data entry.
        result.clear();
        // The null and the constant arguments are the ones passed here in place of the status
        // screen. An ignored check-in adds a string, which expect() rejects.
        helper.checkIn(null, true, 2, new QuaberenCheckInCallback() {
            @Override
            public void onCheckInSuccess(Track checkedInTrack) {
                result.add(checkedInTrack);
            }

            @Override
            public void onCheckInIgnored() {
                result.add("ignored");
            }

            @Override
            public void onCheckInError(Throwable error) {
                result.add(error);
            }
        });
        waitFor("check-in", () -> !result.isEmpty());
        return expect(Track.class, result.get(0));
    }

    /**
     * Checks out where the phone is, as the status screen's slider does (QuaberenHelper.checkOut).
     */
    CheckoutResponse checkOutAt(double lat, double lng) throws Exception {
        // The fix comes before the call, so the check-out is made at the given place.
        deliverLocation(lat, lng, 12f);
        List<Object> result = new ArrayList<>();
        helper.checkOut(null, true, new QuaberenCheckOutCallback() {
            @Override
            public void onCheckOutSuccess(CheckoutResponse response) {
                result.add(response);
            }

            @Override
            public void onCheckOutError(Throwable error) {
                result.add(error);
            }
        });
        waitFor("check-out", () -> !result.isEmpty());
        return expect(CheckoutResponse.class, result.get(0));
    }

    /**
     * For example, a Throwable result becomes the cause of the AssertionError, so its stack trace
     * shows, while an "ignored" string gives no cause.
     */
    private static <T> T expect(Class<T> type, Object result) {
        if (!type.isInstance(result)) {
            throw new AssertionError("expected a " + type.getSimpleName() + ", got " + result,
                    result instanceof Throwable ? (Throwable) result : null);
        }
        return type.cast(result);
    }

    void stop() throws Exception {
        // The backend is null if start() failed before creating it.
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        resetProcessState();
    }

    /** The SDK's process state as QuaberenTestSupport resets it, and the app's side of it. */
    private static void resetProcessState() throws Exception {
        // The SDK's own statics are reset by QuaberenTestSupport; the lines below clear the
        // app-side singletons through reflection, because their fields are private statics.
        QuaberenTestSupport.resetProcessState();
        Field instance = QuaberenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With instance nulled, the next QuaberenHelper.getInstance creates a new helper.
        instance.set(null, null);
        Field currentUser = UserHelper.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        // With currentUser nulled, the next UserHelper lookup does not return the user from the
        // previous test.
        currentUser.set(null, null);
        // Cleared so the service flag from an earlier test does not carry over.
        LocationService.isRunning = false;
    }

    /**
     * Hands a location fix to the SDK's location provider the way the fused location provider
     * does.
     */
    void deliverLocation(double lat, double lng, float accuracy) throws Exception {
        // The SDK's LocationProvider is looked up by the name of the method that provides it.
        LocationProvider provider = provided("providesLocationProvider");
        // A single Location with the given coordinates and accuracy in meters, wrapped in a
        // LocationResult.
        provider.onLocationResult(LocationResult.create(Collections.singletonList(
                QuaberenTestSupport.location(lat, lng, accuracy))));
        // Runs what the SDK posts in reaction to the fix before the caller asserts.
        idle();
    }

    static <T> T provided(String providerName) throws Exception {
        return QuaberenTestSupport.provided(providerName);
    }

    /**
     * Runs the main looper until the condition holds: the backend answers on other threads, and
     * the looper's clock moves on with the waiting, so that delayed steps posted after an answer
     * run too.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        // Idle once first, so a condition already met after pending work returns without any
        // sleep.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The sleep gives the backend threads time to answer and post back to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each round also moves the looper clock 10 ms ahead, so for example 50 rounds let
            // tasks delayed up to 500 ms come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void idle() {
        // Runs only the tasks due now and does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
