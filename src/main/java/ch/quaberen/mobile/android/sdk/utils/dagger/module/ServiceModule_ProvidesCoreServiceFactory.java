/*
 * Implements Dagger's Factory for CoreService, the binding here with the most inputs. The factory
 * holds the module and four providers. Two of the providers supply services that the same module
 * declares, ConnectionStateService and EventService. The other two supply ServiceWrapper and the
 * Android Context. Each get() resolves all four and returns providesCoreService's result without
 * caching it.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.core.CoreService;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesCoreServiceFactory implements Factory<CoreService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<ConnectionStateService> connectionStateServiceProvider;

  private final Provider<EventService> eventServiceProvider;

  /**
   * The Context comes from whatever binding the component has for Context; this module does not
   * declare one.
   */
  private final Provider<Context> contextProvider;

  public ServiceModule_ProvidesCoreServiceFactory(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<ConnectionStateService> connectionStateServiceProvider,
      Provider<EventService> eventServiceProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.connectionStateServiceProvider = connectionStateServiceProvider;
    this.eventServiceProvider = eventServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CoreService get() {
    // Arguments are evaluated left to right, so ServiceWrapper is resolved first, then
    // ConnectionStateService, EventService and Context. Resolving EventService may in turn query
    // that binding's own providers. A null result throws a NullPointerException.
    return Preconditions.checkNotNull(
        module.providesCoreService(
            serviceWrapperProvider.get(),
            connectionStateServiceProvider.get(),
            eventServiceProvider.get(),
            contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CoreService> create(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<ConnectionStateService> connectionStateServiceProvider,
      Provider<EventService> eventServiceProvider,
      Provider<Context> contextProvider) {
    return new ServiceModule_ProvidesCoreServiceFactory(
        module,
        serviceWrapperProvider,
        connectionStateServiceProvider,
        eventServiceProvider,
        contextProvider);
  }
}
