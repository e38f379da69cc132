/*
 * Builds the LocationProvider by collecting a Context, EnvironmentInfo, DatabaseLoadHelper and
 * MockLocationUtil from four providers and passing them to
 * LocationModule.providesLocationProvider, which in turn calls the overridable
 * createLocationProvider. The providers are stored unresolved, so no dependency is created until
 * get(). Each call resolves all four again because this class keeps no result.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationModule_ProvidesLocationProviderFactory implements Factory<LocationProvider> {
  private final LocationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<EnvironmentInfo> environmentInfoProvider;

  private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

  private final Provider<MockLocationUtil> mockLocationUtilProvider;

  /**
   * Parameter order must match create() and the module method's argument order; the constructor
   * only stores references.
   */
  public LocationModule_ProvidesLocationProviderFactory(LocationModule module,
      Provider<Context> contextProvider, Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.environmentInfoProvider = environmentInfoProvider;
    this.databaseLoadHelperProvider = databaseLoadHelperProvider;
    this.mockLocationUtilProvider = mockLocationUtilProvider;
  }

  @Override
  public LocationProvider get() {
    // Arguments are evaluated in declaration order, so a failure in the context or environment
    // provider prevents the database helper and mock utility from being resolved; a null
    // LocationProvider throws NullPointerException.
    return Preconditions.checkNotNull(
        module.providesLocationProvider(contextProvider.get(), environmentInfoProvider.get(), databaseLoadHelperProvider.get(), mockLocationUtilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationProvider> create(LocationModule module,
      Provider<Context> contextProvider, Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider) {
    return new LocationModule_ProvidesLocationProviderFactory(module, contextProvider, environmentInfoProvider, databaseLoadHelperProvider, mockLocationUtilProvider);
  }
}
