/*
 * Implements Dagger's Factory for BonusService. Each get() passes one ServiceWrapper from its
 * provider to providesBonusService on the held module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.bonus.service.BonusService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesBonusServiceFactory implements Factory<BonusService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  public ServiceModule_ProvidesBonusServiceFactory(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
  }

  @Override
  public BonusService get() {
    // Rejects a null from the module, for example an overriding createBonusService, with a
    // NullPointerException. This keeps null from entering the graph.
    return Preconditions.checkNotNull(
        module.providesBonusService(serviceWrapperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BonusService> create(
      ServiceModule module, Provider<ServiceWrapper> serviceWrapperProvider) {
    return new ServiceModule_ProvidesBonusServiceFactory(module, serviceWrapperProvider);
  }
}
