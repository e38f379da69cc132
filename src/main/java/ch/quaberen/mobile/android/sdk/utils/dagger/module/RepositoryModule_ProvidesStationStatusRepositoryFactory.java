/*
 * Supplies MasterDataStatusRepository to Dagger by forwarding each request to
 * providesStationStatusRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesStationStatusRepositoryFactory
    implements Factory<MasterDataStatusRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesStationStatusRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Every call builds through the module again, so keeping one instance relies on the Singleton
   * scope applied outside. Null is rejected with NullPointerException.
   */
  @Override
  public MasterDataStatusRepository get() {
    return Preconditions.checkNotNull(
        module.providesStationStatusRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to invoking the constructor.
   */
  public static Factory<MasterDataStatusRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesStationStatusRepositoryFactory(module);
  }
}
