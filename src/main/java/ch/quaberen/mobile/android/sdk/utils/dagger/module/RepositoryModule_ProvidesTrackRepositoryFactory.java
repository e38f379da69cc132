/*
 * Supplies TrackRepository to Dagger. On each get() it resolves the open helper and then Gson from
 * their providers and passes both to providesTrackRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvidesTrackRepositoryFactory
    implements Factory<TrackRepository> {
  private final RepositoryModule module;

  /**
   * Both dependencies are held as providers, so neither is resolved until get() runs.
   */
  private final Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider;

  private final Provider<Gson> gsonProvider;

  public RepositoryModule_ProvidesTrackRepositoryFactory(
      RepositoryModule module,
      Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.quaberenOpenhelperProvider = quaberenOpenhelperProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * The arguments are evaluated left to right, so the open helper is obtained before Gson. A null
   * result throws NullPointerException, and any caching happens outside this factory.
   */
  @Override
  public TrackRepository get() {
    return Preconditions.checkNotNull(
        module.providesTrackRepository(quaberenOpenhelperProvider.get(), gsonProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator; it stores the three arguments exactly as the constructor does.
   */
  public static Factory<TrackRepository> create(
      RepositoryModule module,
      Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider,
      Provider<Gson> gsonProvider) {
    return new RepositoryModule_ProvidesTrackRepositoryFactory(module, quaberenOpenhelperProvider, gsonProvider);
  }
}
