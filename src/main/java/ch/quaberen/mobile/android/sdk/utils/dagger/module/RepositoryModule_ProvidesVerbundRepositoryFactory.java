/*
 * Supplies VerbundRepository to Dagger by forwarding each request to providesVerbundRepository on
 * the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesVerbundRepositoryFactory
    implements Factory<VerbundRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesVerbundRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Calls the module each time without caching, and turns a null result into a
   * NullPointerException with the message below.
   */
  @Override
  public VerbundRepository get() {
    return Preconditions.checkNotNull(
        module.providesVerbundRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to calling the constructor.
   */
  public static Factory<VerbundRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesVerbundRepositoryFactory(module);
  }
}
