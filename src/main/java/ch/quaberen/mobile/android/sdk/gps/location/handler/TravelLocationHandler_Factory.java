/*
 * Dagger factory whose get() builds a new TravelLocationHandler each time, using the evaluator the
 * provider returns at that call.
 */
package ch.quaberen.mobile.android.sdk.gps.location.handler;

import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TravelLocationHandler_Factory implements Factory<TravelLocationHandler> {
  private final Provider<LocationEvaluator> locationEvaluatorProvider;

  public TravelLocationHandler_Factory(Provider<LocationEvaluator> locationEvaluatorProvider) {
    this.locationEvaluatorProvider = locationEvaluatorProvider;
  }

  @Override
  public TravelLocationHandler get() {
    // No instance is cached here, so two get() calls yield two handlers even if they share one
    // evaluator.
    return new TravelLocationHandler(locationEvaluatorProvider.get());
  }

  public static Factory<TravelLocationHandler> create(
      Provider<LocationEvaluator> locationEvaluatorProvider) {
    return new TravelLocationHandler_Factory(locationEvaluatorProvider);
  }
}
