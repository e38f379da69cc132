/*
 * Supplies EventRepository to Dagger by resolving the open helper through its provider and passing
 * it to providesEventRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvidesEventRepositoryFactory implements Factory<EventRepository> {
  private final RepositoryModule module;

  /**
   * Resolved lazily, on each get() call rather than at construction.
   */
  private final Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider;

  public RepositoryModule_ProvidesEventRepositoryFactory(RepositoryModule module, Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    this.module = module;
    this.quaberenOpenhelperProvider = quaberenOpenhelperProvider;
  }

  /**
   * Builds through the module on every call, so a single instance depends on scoping around this
   * factory. A null result throws NullPointerException with the message given.
   */
  @Override
  public EventRepository get() {
    return Preconditions.checkNotNull(module.providesEventRepository(quaberenOpenhelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator equivalent to the constructor.
   */
  public static Factory<EventRepository> create(RepositoryModule module, Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    return new RepositoryModule_ProvidesEventRepositoryFactory(module, quaberenOpenhelperProvider);
  }
}
