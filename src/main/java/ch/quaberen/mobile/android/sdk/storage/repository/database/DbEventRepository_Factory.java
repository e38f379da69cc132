/*
 * Builds a DbEventRepository each time get is called, using the open helper taken from the
 * provider given at creation.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DbEventRepository_Factory implements Factory<DbEventRepository> {
  private final Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider;

  public DbEventRepository_Factory(Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    this.quaberenOpenhelperProvider = quaberenOpenhelperProvider;
  }

  @Override
  public DbEventRepository get() {
    // Nothing is cached: every call asks the provider again and constructs a new repository.
    return new DbEventRepository(quaberenOpenhelperProvider.get());
  }

  /**
   * Static shortcut that does the same as calling the constructor.
   */
  public static Factory<DbEventRepository> create(
      Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    return new DbEventRepository_Factory(quaberenOpenhelperProvider);
  }
}
