/*
 * Supplies UserCredentialsRepository to Dagger by forwarding each get() to
 * providesUserCredentialsRepository on the module instance it stores.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesUserCredentialsRepositoryFactory
    implements Factory<UserCredentialsRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesUserCredentialsRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * No instance is cached here, so every call reaches the module. Scoping elsewhere keeps one
   * object, and a null return throws NullPointerException.
   */
  @Override
  public UserCredentialsRepository get() {
    return Preconditions.checkNotNull(
        module.providesUserCredentialsRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator giving the same object as the constructor.
   */
  public static Factory<UserCredentialsRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesUserCredentialsRepositoryFactory(module);
  }
}
