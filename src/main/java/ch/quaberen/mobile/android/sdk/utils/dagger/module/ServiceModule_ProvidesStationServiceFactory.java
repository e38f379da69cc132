/*
 * Dagger factory that supplies a StationService: each get() pulls a TravelLocationHandler,
 * DatabaseLoadHelper, SchedulerWrapper and Retrofit from their providers and hands them to the
 * module's providesStationService method. Nothing is cached here, so any sharing of the built
 * service comes from the module or from scoping around the factory.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.station.service.StationService;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_ProvidesStationServiceFactory
    implements Factory<StationService> {
  private final ServiceModule module;

  private final Provider<TravelLocationHandler> travelLocationHandlerProvider;

  private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_ProvidesStationServiceFactory(
      ServiceModule module,
      Provider<TravelLocationHandler> travelLocationHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.travelLocationHandlerProvider = travelLocationHandlerProvider;
    this.databaseLoadHelperProvider = databaseLoadHelperProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StationService get() {
    // Providers are called left to right in parameter order. A null return from the module makes
    // checkNotNull throw a NullPointerException with the message below rather than passing null
    // on.
    return Preconditions.checkNotNull(
        module.providesStationService(
            travelLocationHandlerProvider.get(),
            databaseLoadHelperProvider.get(),
            schedulerWrapperProvider.get(),
            retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor; it only stores the arguments and calls none
   * of them until get().
   */
  public static Factory<StationService> create(
      ServiceModule module,
      Provider<TravelLocationHandler> travelLocationHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_ProvidesStationServiceFactory(
        module,
        travelLocationHandlerProvider,
        databaseLoadHelperProvider,
        schedulerWrapperProvider,
        retrofitProvider);
  }
}
