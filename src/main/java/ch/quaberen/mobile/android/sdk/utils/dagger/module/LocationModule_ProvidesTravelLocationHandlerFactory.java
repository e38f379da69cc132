/*
 * Supplies the TravelLocationHandler by resolving a LocationEvaluator from
 * locationEvaluatorProvider and passing it to LocationModule.providesTravelLocationHandler, which
 * delegates to the overridable createTravelLocationHandler. Each get() repeats this, since no
 * instance is kept here.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationModule_ProvidesTravelLocationHandlerFactory implements Factory<TravelLocationHandler> {
  private final LocationModule module;

  private final Provider<LocationEvaluator> locationEvaluatorProvider;

  /**
   * Stores the evaluator provider unresolved, so the evaluator and its own dependencies are built
   * only when get() runs.
   */
  public LocationModule_ProvidesTravelLocationHandlerFactory(LocationModule module,
      Provider<LocationEvaluator> locationEvaluatorProvider) {
    this.module = module;
    this.locationEvaluatorProvider = locationEvaluatorProvider;
  }

  @Override
  public TravelLocationHandler get() {
    // Null from the module throws NullPointerException.
    return Preconditions.checkNotNull(
        module.providesTravelLocationHandler(locationEvaluatorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TravelLocationHandler> create(LocationModule module,
      Provider<LocationEvaluator> locationEvaluatorProvider) {
    return new LocationModule_ProvidesTravelLocationHandlerFactory(module, locationEvaluatorProvider);
  }
}
