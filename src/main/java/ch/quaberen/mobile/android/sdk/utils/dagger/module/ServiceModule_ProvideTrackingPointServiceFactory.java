/*
 * Implements Dagger's Factory for TrackingPointService. The factory stores the module and three
 * providers, one each for ServiceWrapper, TrackRepository and SDKConfiguration. Each get() draws
 * one value from each provider and hands all three to provideTrackingPointService. The factory
 * stores no result, so repeated calls construct repeatedly unless a scoped wrapper sits in front.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvideTrackingPointServiceFactory
    implements Factory<TrackingPointService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<SDKConfiguration> sdkConfigurationProvider;

  public ServiceModule_ProvideTrackingPointServiceFactory(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SDKConfiguration> sdkConfigurationProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.sdkConfigurationProvider = sdkConfigurationProvider;
  }

  @Override
  public TrackingPointService get() {
    // Java evaluates the arguments left to right, so the providers are queried in the order
    // ServiceWrapper, TrackRepository, SDKConfiguration. A null result throws a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideTrackingPointService(
            serviceWrapperProvider.get(),
            trackRepositoryProvider.get(),
            sdkConfigurationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * A static shortcut for the constructor, with the same argument order.
   */
  public static Factory<TrackingPointService> create(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SDKConfiguration> sdkConfigurationProvider) {
    return new ServiceModule_ProvideTrackingPointServiceFactory(
        module, serviceWrapperProvider, trackRepositoryProvider, sdkConfigurationProvider);
  }
}
