/*
 * Creates StationService instances for dependency injection, holding one Provider per constructor
 * argument. Each get() call pulls a current value from every provider and builds a fresh
 * StationService, keeping no instance itself, so sharing one service is left to whatever holds
 * this factory. create is a static shortcut for the constructor.
 */
package ch.quaberen.mobile.android.sdk.station.service;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class StationService_Factory implements Factory<StationService> {
  private final Provider<TravelLocationHandler> travelLocationHandlerProvider;

  private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<Retrofit> retrofitProvider;

  public StationService_Factory(
      Provider<TravelLocationHandler> travelLocationHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    this.travelLocationHandlerProvider = travelLocationHandlerProvider;
    this.databaseLoadHelperProvider = databaseLoadHelperProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StationService get() {
    // Arguments follow the constructor's parameter order: location handler, database helper,
    // scheduler wrapper, then Retrofit. This order must track any change to the StationService
    // constructor.
    return new StationService(
        travelLocationHandlerProvider.get(),
        databaseLoadHelperProvider.get(),
        schedulerWrapperProvider.get(),
        retrofitProvider.get());
  }

  public static Factory<StationService> create(
      Provider<TravelLocationHandler> travelLocationHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    return new StationService_Factory(
        travelLocationHandlerProvider,
        databaseLoadHelperProvider,
        schedulerWrapperProvider,
        retrofitProvider);
  }
}
