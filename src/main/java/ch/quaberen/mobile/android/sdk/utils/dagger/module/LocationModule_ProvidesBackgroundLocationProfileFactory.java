/*
 * Exposes LocationModule.providesBackgroundLocationProfile as a Dagger Factory with no inputs;
 * each get() calls the module, which builds a new BackgroundLocationProfile, and null-checks the
 * result.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocationModule_ProvidesBackgroundLocationProfileFactory implements Factory<BackgroundLocationProfile> {
  private final LocationModule module;

  public LocationModule_ProvidesBackgroundLocationProfileFactory(LocationModule module) {
    this.module = module;
  }

  @Override
  public BackgroundLocationProfile get() {
    // Null from the module would surface here as a NullPointerException.
    return Preconditions.checkNotNull(
        module.providesBackgroundLocationProfile(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BackgroundLocationProfile> create(LocationModule module) {
    return new LocationModule_ProvidesBackgroundLocationProfileFactory(module);
  }
}
