/*
 * Dagger factory that builds a MasterDataService on request: each get() fetches the five
 * dependencies from their providers and passes them to the module's providesMasterDataService
 * method, then rejects a null result. The factory keeps no built service of its own. Whether
 * callers share one instance is decided by the module method or by any scoping the component
 * places around this factory. Instances come from the static create method or the public
 * constructor, and no provider is touched before the first get().
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.masterdata.service.MasterDataService;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ServiceModule_ProvidesMasterDataServiceFactory
    implements Factory<MasterDataService> {
  private final ServiceModule module;

  private final Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider;

  private final Provider<VerbundRepository> verbundRepositoryProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<Retrofit> retrofitProvider;

  public ServiceModule_ProvidesMasterDataServiceFactory(
      ServiceModule module,
      Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider,
      Provider<VerbundRepository> verbundRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.masterDataStatusRepositoryProvider = masterDataStatusRepositoryProvider;
    this.verbundRepositoryProvider = verbundRepositoryProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MasterDataService get() {
    // Java evaluates arguments left to right, so the providers are asked in declaration order:
    // status repository, VerbundRepository, track repository, scheduler wrapper, then Retrofit. A
    // null from the module makes checkNotNull throw a NullPointerException carrying the message
    // below instead of handing null to the injection site.
    return Preconditions.checkNotNull(
        module.providesMasterDataService(
            masterDataStatusRepositoryProvider.get(),
            verbundRepositoryProvider.get(),
            trackRepositoryProvider.get(),
            schedulerWrapperProvider.get(),
            retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only stores the module and providers; no provider or module method runs until get() is called.
   */
  public static Factory<MasterDataService> create(
      ServiceModule module,
      Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider,
      Provider<VerbundRepository> verbundRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<Retrofit> retrofitProvider) {
    return new ServiceModule_ProvidesMasterDataServiceFactory(
        module,
        masterDataStatusRepositoryProvider,
        verbundRepositoryProvider,
        trackRepositoryProvider,
        schedulerWrapperProvider,
        retrofitProvider);
  }
}
