/*
 * Exposes LocationModule.providesCheckinCheckoutLocationProfile as a Dagger Factory. The module
 * method returns a new profile on each call and this class caches nothing, so every get() yields a
 * fresh CheckinCheckoutLocationProfile.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.gps.profiles.CheckinCheckoutLocationProfile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocationModule_ProvidesCheckinCheckoutLocationProfileFactory implements Factory<CheckinCheckoutLocationProfile> {
  private final LocationModule module;

  public LocationModule_ProvidesCheckinCheckoutLocationProfileFactory(LocationModule module) {
    this.module = module;
  }

  @Override
  public CheckinCheckoutLocationProfile get() {
    // checkNotNull throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        module.providesCheckinCheckoutLocationProfile(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CheckinCheckoutLocationProfile> create(LocationModule module) {
    return new LocationModule_ProvidesCheckinCheckoutLocationProfileFactory(module);
  }
}
