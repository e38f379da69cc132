/*
 * Exposes LibraryModule.providesSDKConfiguration as a Dagger Factory; each get() re-invokes that
 * method and rejects a null result, so dependents receive whatever configuration the module
 * returns.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryModule_ProvidesSDKConfigurationFactory implements Factory<SDKConfiguration> {
  private final LibraryModule module;

  public LibraryModule_ProvidesSDKConfigurationFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public SDKConfiguration get() {
    // Fails with NullPointerException if the module returns null.
    return Preconditions.checkNotNull(
        module.providesSDKConfiguration(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SDKConfiguration> create(LibraryModule module) {
    return new LibraryModule_ProvidesSDKConfigurationFactory(module);
  }
}
