/*
 * Implements Dagger's Factory for EventReportingService. The class and the module method it calls
 * carry the name providesEventDetectionService, but the type produced is EventReportingService.
 * Each get() pulls a ServiceWrapper and a TrackRepository and returns the module's result.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesEventDetectionServiceFactory
    implements Factory<EventReportingService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  public ServiceModule_ProvidesEventDetectionServiceFactory(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  @Override
  public EventReportingService get() {
    // ServiceWrapper is resolved before TrackRepository. A null from an overriding
    // createEventDetectionService becomes a NullPointerException here.
    return Preconditions.checkNotNull(
        module.providesEventDetectionService(
            serviceWrapperProvider.get(), trackRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventReportingService> create(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    return new ServiceModule_ProvidesEventDetectionServiceFactory(
        module, serviceWrapperProvider, trackRepositoryProvider);
  }
}
