/*
 * Supplies AbonnementRepository to Dagger by forwarding each request to
 * providesAbonnementRepository on the module instance it stores.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesAbonnementRepositoryFactory implements Factory<AbonnementRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesAbonnementRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Reaches the module on every call, so reuse of one instance depends on scoping around this
   * factory. A null result throws NullPointerException with the message below.
   */
  @Override
  public AbonnementRepository get() {
    return Preconditions.checkNotNull(
        module.providesAbonnementRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor with the same result.
   */
  public static Factory<AbonnementRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesAbonnementRepositoryFactory(module);
  }
}
