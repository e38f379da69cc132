/*
 * Implements Dagger's Factory for TrackService. Each get() pulls a ServiceWrapper and asks the
 * held module for a TrackService built from it.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvideTrackServiceFactory
    implements Factory<TrackService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  public ServiceModule_ProvideTrackServiceFactory(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
  }

  @Override
  public TrackService get() {
    // Each call goes through createTrackService, so every TrackService returned here carries its
    // own new DisplayDelegate. A null result throws.
    return Preconditions.checkNotNull(
        module.provideTrackService(serviceWrapperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TrackService> create(
          ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    return new ServiceModule_ProvideTrackServiceFactory(module, serviceWrapperProvider);
  }
}
