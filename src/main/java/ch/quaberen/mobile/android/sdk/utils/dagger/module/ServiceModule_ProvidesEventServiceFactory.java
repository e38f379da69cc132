/*
 * Implements Dagger's Factory for EventService. Each get() draws a ServiceWrapper and an
 * EventRepository and has providesEventService construct the service. The module builds
 * EventService inline, so this factory's output cannot be changed by overriding a create method.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesEventServiceFactory
    implements Factory<EventService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<EventRepository> eventRepositoryProvider;

  public ServiceModule_ProvidesEventServiceFactory(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<EventRepository> eventRepositoryProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
  }

  @Override
  public EventService get() {
    // Providers are queried in argument order. A null result, though the module method always
    // constructs one, would raise a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providesEventService(
            serviceWrapperProvider.get(), eventRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventService> create(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<EventRepository> eventRepositoryProvider) {
    return new ServiceModule_ProvidesEventServiceFactory(
        module, serviceWrapperProvider, eventRepositoryProvider);
  }
}
