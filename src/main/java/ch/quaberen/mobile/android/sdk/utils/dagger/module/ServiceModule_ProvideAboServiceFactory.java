/*
 * Implements Dagger's Factory for AboService. The factory holds the module and one Provider per
 * argument of provideAboService. Each get() pulls a ServiceWrapper and an AbonnementRepository, in
 * that order, and returns the module's result. The factory keeps no instance, so single-instance
 * behaviour must come from whatever wraps it.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvideAboServiceFactory implements Factory<AboService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<AbonnementRepository> abonnementRepositoryProvider;

  public ServiceModule_ProvideAboServiceFactory(ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<AbonnementRepository> abonnementRepositoryProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.abonnementRepositoryProvider = abonnementRepositoryProvider;
  }

  @Override
  public AboService get() {
    // checkNotNull turns a null from provideAboService, for example from an overriding
    // createAboService, into a NullPointerException with the message below. This keeps null from
    // entering the graph.
    return Preconditions.checkNotNull(
        module.provideAboService(
            serviceWrapperProvider.get(), abonnementRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AboService> create(ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<AbonnementRepository> abonnementRepositoryProvider) {
    return new ServiceModule_ProvideAboServiceFactory(
        module, serviceWrapperProvider, abonnementRepositoryProvider);
  }
}
