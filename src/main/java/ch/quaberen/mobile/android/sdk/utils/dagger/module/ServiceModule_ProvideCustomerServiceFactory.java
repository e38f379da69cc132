/*
 * Implements Dagger's Factory for CustomerService by calling provideCustomerService on the held
 * module with a fresh ServiceWrapper from its provider. Nothing is cached here, so every get()
 * builds another CustomerService.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvideCustomerServiceFactory
    implements Factory<CustomerService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  public ServiceModule_ProvideCustomerServiceFactory(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
  }

  @Override
  public CustomerService get() {
    // A null from the module, possibly from an overriding createCustomerService, becomes a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideCustomerService(serviceWrapperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CustomerService> create(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    return new ServiceModule_ProvideCustomerServiceFactory(module, serviceWrapperProvider);
  }
}
