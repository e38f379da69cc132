/*
 * Shared fixture for the SDK tests. start resets process-wide state, launches QuaberenServer and
 * builds a QuaberenAccessManager configured with the server's URL; stop shuts the server down and
 * resets again. Helpers register a customer, check in at BERN, check out at a given station and
 * feed location fixes to the SDK's provider. provided reaches into the Dagger component by
 * reflection for objects the public API does not expose. await, awaitError and waitFor turn the
 * SDK's asynchronous Rx streams into blocking calls by idling the main looper until a result
 * arrives.
 */
package ch.quaberen.mobile.android.sdk;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import backend.quaberen.QuaberenServer;
import ch.quaberen.mobile.android.sdk.access.LogLevel;
import ch.quaberen.mobile.android.sdk.access.QuaberenAccessManager;
import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.registration.model.Customer;
import ch.quaberen.mobile.android.sdk.registration.model.PaymentMethodType;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutResponse;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.android.gms.location.LocationResult;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import javax.inject.Provider;

import timber.log.Timber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in in-process and the SDK against it, and undoes the SDK's process-wide
 * state (its component holder, sticky events, log trees) between tests.
 */
public final class QuaberenTestSupport {

    /**
     * These are station numbers, sent as didok in check-in and check-out requests and compared
     * with Station.getDidok().
     */
    static final int BERN = 8507000;
    static final int THUN = 8507100;

    /**
     * Set by start; server stays null if start fails before launching it, which stop tolerates.
     */
    QuaberenServer server;
    QuaberenAccessManager accessManager;
    Application app;

    void start() throws Exception {
        // State is cleared first so that the new access manager does not meet a component, sticky
        // event or Rx hook left behind by an earlier test.
        resetProcessState();
        server = QuaberenServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // the device's battery state, a sticky broadcast on a phone
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SDKConfiguration configuration = new SDKConfiguration(server.getUrl(), "app", "secret", 7, LogLevel.DEAFULT,
                Notification::new, () -> "de");
        accessManager = new QuaberenAccessManager(app, configuration);
        // Runs the main-looper work that the access manager queued while being built, before the
        // test continues.
        idle();
    }

    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        resetProcessState();
    }

    public static void resetProcessState() throws Exception {
        // Each of these is static and outlives a single test; for example, a TestScheduler
        // installed through RxJavaPlugins would otherwise stay in place for the next test.
        setComponent(null);
        EventBus.getDefault().removeAllStickyEvents();
        Timber.uprootAll();
        RxJavaPlugins.reset();
    }

    public static void setComponent(LibraryComponent component) throws Exception {
        // libraryComponent is a private static field, so setAccessible is needed and null is
        // passed as the target instance.
        Field holder = LibraryComponent.Holder.class.getDeclaredField("libraryComponent");
        holder.setAccessible(true);
        holder.set(null, component);
    }

    void register() {
        Customer customer = new Customer();
        customer.setForename("Anna");
        customer.setSurname("Muster");
        customer.setBirthdate("1990-04-01");
        customer.setEmail("anna@example.org");
        customer.setPhone("+41791234567");
        customer.setPaymentMethod(PaymentMethodType.visa);
        // Returns only once registration has completed, and an error fails the test through
        // assertNoErrors.
        await(accessManager.getCustomerService().registerCustomer(customer));
    }

    /**
     * Registers, loads the master data, takes a location fix at Bern and checks in there.
     */
    Track checkInAtBern() throws Exception {
        register();
        await(accessManager.getMasterDataService().loadMasterData());
        accessManager.getStationService().requestStationUpdates();
        deliverLocation(46.9489, 7.4392, 12f);

        CheckinRequest checkin = new CheckinRequest();
        checkin.setFare(Fare.FULL);
        checkin.setTravellingClass(2);
        checkin.setStartStationDidok(BERN);
        checkin.setStartStationChangeState(StationChangeState.AUTOMATIC);
        // checkin emits the created Track, and the first emitted value is returned.
        return await(accessManager.getTrackService().checkin(checkin)).get(0);
    }

    CheckoutResponse checkOut(int didok) {
        CheckoutRequest checkout = new CheckoutRequest();
        checkout.setEndStationDidok(didok);
        checkout.setEndStationChangeState(StationChangeState.MANUALLY);
        return await(accessManager.getTrackService().checkout(checkout)).get(0);
    }

    /**
     * Hands a location to the check-in/check-out location provider the way the fused location
     * provider does.
     */
    void deliverLocation(double lat, double lng, float accuracy) throws Exception {
        // The fix goes straight into the provider's own LocationResult callback, so no Play
        // services client is involved.
        LocationProvider provider = provided("providesLocationProvider");
        provider.onLocationResult(LocationResult.create(Collections.singletonList(location(lat, lng, accuracy))));
    }

    /**
     * An instance of the SDK's object graph, by the name of its provider in the component.
     */
    @SuppressWarnings("unchecked")
    public static <T> T provided(String providerName) throws Exception {
        // Dagger generates a field per provider in the component class, named like
        // providesLocationProvider. Reading that field and calling get() returns what the provider
        // supplies, and a misspelt name throws NoSuchFieldException.
        LibraryComponent component = LibraryComponent.Holder.getLibraryComponent();
        Field field = component.getClass().getDeclaredField(providerName);
        field.setAccessible(true);
        return ((Provider<T>) field.get(component)).get();
    }

    public static Location location(double lat, double lng, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Runs the main looper until the stream ends, since results arrive on the main thread.
     */
    static <T> List<T> await(Observable<T> observable) {
        // test() subscribes at once, and values() holds everything emitted before waitFor
        // returned, so a stream that is still emitting may produce more later.
        TestObserver<T> observer = observable.test();
        waitFor(observer);
        observer.assertNoErrors();
        return observer.values();
    }

    static <T> Throwable awaitError(Observable<T> observable) {
        TestObserver<T> observer = observable.test();
        waitFor(observer);
        // Exactly one error is required, so a stream that completes or only emits values fails
        // here.
        assertTrue("expected an error", observer.errorCount() == 1);
        return observer.errors().get(0);
    }

    static void await(Completable completable) {
        TestObserver<Void> observer = completable.test();
        waitFor(observer);
        observer.assertNoErrors();
    }

    /**
     * Returns on the first value, error or completion, whichever comes first, then idles once more
     * so that main-looper work scheduled by that result also runs. It gives up with an
     * AssertionError after 20 000 ms. An interrupt while sleeping also becomes an AssertionError,
     * since the helpers declare no checked exceptions.
     */
    private static void waitFor(TestObserver<?> observer) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && observer.completions() == 0) {
            idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result within 20 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static void idle() {
        // Runs the tasks currently due on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
