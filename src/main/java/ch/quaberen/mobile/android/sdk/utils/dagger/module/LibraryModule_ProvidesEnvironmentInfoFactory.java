/*
 * Factory that builds an EnvironmentInfo by resolving a Context and handing it to the provider
 * method of LibraryModule, which in turn goes through the module's createEnvironmentInfo.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidesEnvironmentInfoFactory implements Factory<EnvironmentInfo> {
  private final LibraryModule module;

  private final Provider<Context> contextProvider;

  public LibraryModule_ProvidesEnvironmentInfoFactory(LibraryModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EnvironmentInfo get() {
    // A null result throws NullPointerException instead of being returned, and no instance is
    // cached here.
    return Preconditions.checkNotNull(module.providesEnvironmentInfo(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EnvironmentInfo> create(LibraryModule module,
      Provider<Context> contextProvider) {
    return new LibraryModule_ProvidesEnvironmentInfoFactory(module, contextProvider);
  }
}
