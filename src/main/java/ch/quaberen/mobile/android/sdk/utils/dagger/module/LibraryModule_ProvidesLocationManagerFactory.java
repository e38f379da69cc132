/*
 * Supplies the LocationManager from LibraryModule.providesLocationManager, passing it the Context
 * that contextProvider yields. That Context is fetched on every get, not at construction. A null
 * LocationManager from the module raises NullPointerException in Preconditions.checkNotNull
 * instead of reaching the caller.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidesLocationManagerFactory implements Factory<LocationManager> {
  private final LibraryModule module;

  private final Provider<Context> contextProvider;

  public LibraryModule_ProvidesLocationManagerFactory(LibraryModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {
    return Preconditions.checkNotNull(
        module.providesLocationManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(LibraryModule module,
      Provider<Context> contextProvider) {
    return new LibraryModule_ProvidesLocationManagerFactory(module, contextProvider);
  }
}
