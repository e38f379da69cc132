/*
 * Supplies ChannelRepository to Dagger by forwarding each get() to providesChannelRepository on
 * the module given at construction.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesChannelRepositoryFactory
    implements Factory<ChannelRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesChannelRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * This class keeps no cached instance, and a null from the module throws NullPointerException
   * with the message shown.
   */
  @Override
  public ChannelRepository get() {
    return Preconditions.checkNotNull(
        module.providesChannelRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator with the same effect as the constructor.
   */
  public static Factory<ChannelRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesChannelRepositoryFactory(module);
  }
}
