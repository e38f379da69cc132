/*
 * Dagger factory for TravelDayService: each get() takes a ServiceWrapper and a TravelDayRepository
 * from their providers and passes them to the module's providesTravelDayService method, keeping no
 * result between calls.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;
import ch.quaberen.mobile.android.sdk.travelday.service.TravelDayService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesTravelDayServiceFactory
    implements Factory<TravelDayService> {
  private final ServiceModule module;

  private final Provider<ServiceWrapper> serviceWrapperProvider;

  private final Provider<TravelDayRepository> travelDayRepositoryProvider;

  public ServiceModule_ProvidesTravelDayServiceFactory(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TravelDayRepository> travelDayRepositoryProvider) {
    this.module = module;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.travelDayRepositoryProvider = travelDayRepositoryProvider;
  }

  @Override
  public TravelDayService get() {
    // The service wrapper is fetched before the repository. A null from the module raises a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providesTravelDayService(
            serviceWrapperProvider.get(), travelDayRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor; it stores the module and providers without calling them.
   */
  public static Factory<TravelDayService> create(
      ServiceModule module,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TravelDayRepository> travelDayRepositoryProvider) {
    return new ServiceModule_ProvidesTravelDayServiceFactory(
        module, serviceWrapperProvider, travelDayRepositoryProvider);
  }
}
