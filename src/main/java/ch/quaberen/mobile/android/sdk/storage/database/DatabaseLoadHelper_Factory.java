/*
 * Dagger factory that produces a DatabaseLoadHelper by calling its constructor and then passing
 * the new object through the stored members injector.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

/**
 * The constructor already injects itself through LibraryComponent; the members injector then sets
 * quaberenOpenhelper again from its provider.
 */
@SuppressWarnings("javadoc")
public final class DatabaseLoadHelper_Factory implements Factory<DatabaseLoadHelper>{
  private final MembersInjector<DatabaseLoadHelper> databaseLoadHelperMembersInjector;

  public DatabaseLoadHelper_Factory(
      MembersInjector<DatabaseLoadHelper> databaseLoadHelperMembersInjector) {
    this.databaseLoadHelperMembersInjector = databaseLoadHelperMembersInjector;
  }

  @Override
  public DatabaseLoadHelper get() {
    // A new object is built on every get(), because this factory caches nothing.
    return MembersInjectors.injectMembers(
        databaseLoadHelperMembersInjector, new DatabaseLoadHelper());
  }

  /**
   * Static entry point with the same effect as the constructor.
   */
  public static Factory<DatabaseLoadHelper> create(
      MembersInjector<DatabaseLoadHelper> databaseLoadHelperMembersInjector) {
    return new DatabaseLoadHelper_Factory(databaseLoadHelperMembersInjector);
  }
}
