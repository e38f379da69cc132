/*
 * Declares how the location part of the SDK is wired in Dagger. A LocationProvider is built from
 * Context, EnvironmentInfo, DatabaseLoadHelper and MockLocationUtil; a LocationEvaluator is built
 * from that provider plus the check-in/check-out profile; and a TravelLocationHandler is built
 * from the evaluator. Every @Provides method here is @Singleton, so a component with that scope
 * creates each object once. The provider, evaluator and handler are constructed through protected
 * create methods that a subclass can override, while the scope annotations stay on the @Provides
 * methods.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.gps.profiles.CheckinCheckoutLocationProfile;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import dagger.Provides;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
public class LocationModule {

    @Provides
    @Named("MOTION_DETECTION_EVENT")
    @Singleton
    public PublishSubject<Object> providesMotionDetectionEvent() {
        return PublishSubject.create();
    }

    @Provides
    @Singleton
    public CheckoutReminderHandler provideCheckoutReminderHandler(CheckoutReminderStateRepository checkoutReminderStateRepository,
                                                                  CheckoutRepository checkoutRepository) {
        return new CheckoutReminderHandler(checkoutReminderStateRepository, checkoutRepository);
    }

    /**
     * Delegates to createTravelLocationHandler so an override can change the handler without
     * losing singleton scope.
     */
    @Provides
    @Singleton
    public TravelLocationHandler providesTravelLocationHandler(LocationEvaluator locationEvaluator) {
        return createTravelLocationHandler(locationEvaluator);
    }

    @Provides
    @Singleton
    public LocationProvider providesLocationProvider(Context context, EnvironmentInfo environmentInfo, DatabaseLoadHelper databaseLoadHelper, MockLocationUtil mockLocationUtil) {
        return createLocationProvider(context, environmentInfo, databaseLoadHelper, mockLocationUtil);
    }

    @Provides
    @Singleton
    public LocationEvaluator providesLocationEvaluator(LocationProvider locationProvider, CheckinCheckoutLocationProfile checkinCheckoutLocationProfile) {
        return createLocationEvaluator(locationProvider, checkinCheckoutLocationProfile);
    }

    /**
     * The two profiles are built directly with no override hook, unlike the provider, evaluator
     * and handler.
     */
    @Provides
    @Singleton
    public CheckinCheckoutLocationProfile providesCheckinCheckoutLocationProfile() {
        return new CheckinCheckoutLocationProfile();
    }

    @Provides
    @Singleton
    public BackgroundLocationProfile providesBackgroundLocationProfile() {
        return new BackgroundLocationProfile();
    }

    /**
     * Override point that receives the provider and profile Dagger already resolved for
     * providesLocationEvaluator.
     */
    protected LocationEvaluator createLocationEvaluator(LocationProvider locationProvider, CheckinCheckoutLocationProfile checkinCheckoutLocationProfile) {
        return new LocationEvaluator(locationProvider, checkinCheckoutLocationProfile);
    }

    protected TravelLocationHandler createTravelLocationHandler(LocationEvaluator locationEvaluator) {
        return new TravelLocationHandler(locationEvaluator);
    }

    protected LocationProvider createLocationProvider(Context context, EnvironmentInfo environmentInfo, DatabaseLoadHelper databaseLoadHelper, MockLocationUtil mockLocationUtil) {
        return new LocationProvider(context, environmentInfo, databaseLoadHelper, mockLocationUtil);
    }
}
