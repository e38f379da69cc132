/*
 * Wraps LibraryModule.providesMockLocationUtil as a Dagger Factory with no inputs; every get()
 * calls the module again, so whether callers get a new or a shared instance depends entirely on
 * that method.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryModule_ProvidesMockLocationUtilFactory implements Factory<MockLocationUtil> {
  private final LibraryModule module;

  public LibraryModule_ProvidesMockLocationUtilFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public MockLocationUtil get() {
    // Null from the module becomes a NullPointerException here.
    return Preconditions.checkNotNull(
        module.providesMockLocationUtil(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MockLocationUtil> create(LibraryModule module) {
    return new LibraryModule_ProvidesMockLocationUtilFactory(module);
  }
}
