/*
 * Dagger Factory that builds MasterDataService from six providers, one for each constructor
 * parameter. The providers are stored as given and are only resolved inside get. Each call to get
 * then constructs a service from freshly obtained dependencies, passing them in the constructor's
 * exact parameter order. The static create method is an equivalent entry point to the public
 * constructor.
 */
package ch.quaberen.mobile.android.sdk.masterdata.service;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class MasterDataService_Factory implements Factory<MasterDataService> {
  private final Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider;

  private final Provider<VerbundRepository> verbundRepositoryProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<PreloadHelper> preloadHelperProvider;

  private final Provider<Retrofit> retrofitProvider;

  public MasterDataService_Factory(
      Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider,
      Provider<VerbundRepository> verbundRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<PreloadHelper> preloadHelperProvider,
      Provider<Retrofit> retrofitProvider) {
    this.masterDataStatusRepositoryProvider = masterDataStatusRepositoryProvider;
    this.verbundRepositoryProvider = verbundRepositoryProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.preloadHelperProvider = preloadHelperProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MasterDataService get() {
    return new MasterDataService(
        masterDataStatusRepositoryProvider.get(),
        verbundRepositoryProvider.get(),
        trackRepositoryProvider.get(),
        schedulerWrapperProvider.get(),
        preloadHelperProvider.get(),
        retrofitProvider.get());
  }

  /**
   * Wraps the given providers without resolving them; it is equivalent to calling the constructor.
   */
  public static Factory<MasterDataService> create(
      Provider<MasterDataStatusRepository> masterDataStatusRepositoryProvider,
      Provider<VerbundRepository> verbundRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<PreloadHelper> preloadHelperProvider,
      Provider<Retrofit> retrofitProvider) {
    return new MasterDataService_Factory(
        masterDataStatusRepositoryProvider,
        verbundRepositoryProvider,
        trackRepositoryProvider,
        schedulerWrapperProvider,
        preloadHelperProvider,
        retrofitProvider);
  }
}
