/*
 * Implements Dagger's Factory for ConnectionStateService by passing a ServiceWrapper from its
 * provider to providesConnetionStateService on the held module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesConnetionStateServiceFactory
    implements Factory<ConnectionStateService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  public ServiceModule_ProvidesConnetionStateServiceFactory(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
  }

  @Override
  public ConnectionStateService get() {
    // A null from the module, possibly from an overriding createConnectionStateService, raises a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.providesConnetionStateService(serviceWrapperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ConnectionStateService> create(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    return new ServiceModule_ProvidesConnetionStateServiceFactory(module, serviceWrapperProvider);
  }
}
