/*
 * Factory that gets a DatabaseLoadHelper by calling the provider method on the given
 * DatabaseModule instance.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DatabaseModule_ProvidesDatabaseLoadHelperFactory implements Factory<DatabaseLoadHelper> {
  private final DatabaseModule module;

  public DatabaseModule_ProvidesDatabaseLoadHelperFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public DatabaseLoadHelper get() {
    // Each get calls the module again, and a null result throws NullPointerException with the
    // message shown rather than being returned.
    return Preconditions.checkNotNull(module.providesDatabaseLoadHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DatabaseLoadHelper> create(DatabaseModule module) {
    return new DatabaseModule_ProvidesDatabaseLoadHelperFactory(module);
  }
}
