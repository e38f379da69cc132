/*
 * Supplies AutoCheckoutRepository to Dagger by calling providesAutoCheckOutRepository on the
 * module instance kept in the field below.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesAutoCheckOutRepositoryFactory
    implements Factory<AutoCheckoutRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesAutoCheckOutRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Each call builds through the module again, so caching under the Singleton scope happens
   * outside this class. Null is rejected with a NullPointerException.
   */
  @Override
  public AutoCheckoutRepository get() {
    return Preconditions.checkNotNull(
        module.providesAutoCheckOutRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to calling the constructor directly.
   */
  public static Factory<AutoCheckoutRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesAutoCheckOutRepositoryFactory(module);
  }
}
