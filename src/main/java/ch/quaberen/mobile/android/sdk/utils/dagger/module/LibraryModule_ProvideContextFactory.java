/*
 * Dagger Factory that returns LibraryModule.provideContext on each get call. If the module returns
 * null, Preconditions.checkNotNull throws a NullPointerException carrying the message shown. The
 * static create method binds a new factory to the given module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryModule_ProvideContextFactory implements Factory<Context> {
  private final LibraryModule module;

  public LibraryModule_ProvideContextFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(LibraryModule module) {
    return new LibraryModule_ProvideContextFactory(module);
  }
}
