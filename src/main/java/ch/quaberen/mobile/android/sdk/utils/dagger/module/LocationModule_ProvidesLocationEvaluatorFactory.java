/*
 * Produces the LocationEvaluator by resolving a LocationProvider and a
 * CheckinCheckoutLocationProfile from their providers and passing them to
 * LocationModule.providesLocationEvaluator, which forwards to the overridable
 * createLocationEvaluator. Nothing is cached here, so each get() resolves both inputs again.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.profiles.CheckinCheckoutLocationProfile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationModule_ProvidesLocationEvaluatorFactory implements Factory<LocationEvaluator> {
  private final LocationModule module;

  /**
   * Holds a Provider of LocationProvider, not a LocationProvider; call get() to obtain the
   * instance.
   */
  private final Provider<LocationProvider> locationProvider;

  private final Provider<CheckinCheckoutLocationProfile> checkinCheckoutLocationProfileProvider;

  public LocationModule_ProvidesLocationEvaluatorFactory(LocationModule module,
      Provider<LocationProvider> locationProvider,
      Provider<CheckinCheckoutLocationProfile> checkinCheckoutLocationProfileProvider) {
    this.module = module;
    this.locationProvider = locationProvider;
    this.checkinCheckoutLocationProfileProvider = checkinCheckoutLocationProfileProvider;
  }

  @Override
  public LocationEvaluator get() {
    // Arguments resolve left to right, the LocationProvider first and then the profile; a null
    // evaluator throws NullPointerException.
    return Preconditions.checkNotNull(
        module.providesLocationEvaluator(locationProvider.get(), checkinCheckoutLocationProfileProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationEvaluator> create(LocationModule module,
      Provider<LocationProvider> locationProvider,
      Provider<CheckinCheckoutLocationProfile> checkinCheckoutLocationProfileProvider) {
    return new LocationModule_ProvidesLocationEvaluatorFactory(module, locationProvider, checkinCheckoutLocationProfileProvider);
  }
}
