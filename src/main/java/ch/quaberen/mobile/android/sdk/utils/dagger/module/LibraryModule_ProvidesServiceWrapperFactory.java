/*
 * Builds the ServiceWrapper by gathering a Retrofit instance, a SchedulerWrapper, an EventCreator
 * and a UserCredentialsRepository from their providers and passing all four to
 * LibraryModule.providesServiceWrapper. The providers are held rather than their values, so each
 * get() resolves every dependency afresh; whether those are shared instances depends on the
 * providers passed in.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class LibraryModule_ProvidesServiceWrapperFactory implements Factory<ServiceWrapper> {
  private final LibraryModule module;

  private final Provider<Retrofit> retrofitProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<EventCreator> eventCreatorProvider;

  private final Provider<UserCredentialsRepository> userCredentialsRepositoryProvider;

  /**
   * Stores the module and the four providers without calling them, so no dependency is created
   * until get().
   */
  public LibraryModule_ProvidesServiceWrapperFactory(LibraryModule module,
      Provider<Retrofit> retrofitProvider, Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<EventCreator> eventCreatorProvider,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.eventCreatorProvider = eventCreatorProvider;
    this.userCredentialsRepositoryProvider = userCredentialsRepositoryProvider;
  }

  @Override
  public ServiceWrapper get() {
    // Java evaluates the arguments left to right, so the providers are asked in the order
    // Retrofit, scheduler, event creator, credentials; an exception in one skips the rest. A null
    // ServiceWrapper throws NullPointerException.
    return Preconditions.checkNotNull(
        module.providesServiceWrapper(retrofitProvider.get(), schedulerWrapperProvider.get(), eventCreatorProvider.get(), userCredentialsRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor.
   */
  public static Factory<ServiceWrapper> create(LibraryModule module,
      Provider<Retrofit> retrofitProvider, Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<EventCreator> eventCreatorProvider,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    return new LibraryModule_ProvidesServiceWrapperFactory(module, retrofitProvider, schedulerWrapperProvider, eventCreatorProvider, userCredentialsRepositoryProvider);
  }
}
