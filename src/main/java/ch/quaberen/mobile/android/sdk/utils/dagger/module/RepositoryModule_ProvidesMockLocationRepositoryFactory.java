/*
 * Supplies MockLocationRepository to Dagger by calling providesMockLocationRepository on the
 * module instance held in the field below.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MockLocationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesMockLocationRepositoryFactory
    implements Factory<MockLocationRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesMockLocationRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Reaches the module on each call with no caching here. A null result is turned into a
   * NullPointerException carrying the message below.
   */
  @Override
  public MockLocationRepository get() {
    return Preconditions.checkNotNull(
        module.providesMockLocationRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator with the same result as the constructor.
   */
  public static Factory<MockLocationRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesMockLocationRepositoryFactory(module);
  }
}
