/*
 * Calls LibraryModule.provideGson on every get and caches nothing itself, so whether callers share
 * one Gson depends on the module. A null result raises NullPointerException.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryModule_ProvideGsonFactory implements Factory<Gson> {
  private final LibraryModule module;

  public LibraryModule_ProvideGsonFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return Preconditions.checkNotNull(
        module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(LibraryModule module) {
    return new LibraryModule_ProvideGsonFactory(module);
  }
}
