/*
 * Sets the DatabaseLoadHelper field of an already built DbTrackRepository from a Dagger provider.
 * This can go through injectMembers or through the static injectHelper.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DbTrackRepository_MembersInjector implements MembersInjector<DbTrackRepository> {
  private final Provider<DatabaseLoadHelper> helperProvider;

  public DbTrackRepository_MembersInjector(Provider<DatabaseLoadHelper> helperProvider) {
    this.helperProvider = helperProvider;
  }

  public static MembersInjector<DbTrackRepository> create(
      Provider<DatabaseLoadHelper> helperProvider) {
    return new DbTrackRepository_MembersInjector(helperProvider);
  }

  /**
   * Only helper is injected here; quaberenOpenhelper and gson come through the constructor. A null
   * instance is rejected first.
   */
  @Override
  public void injectMembers(DbTrackRepository instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection fetches a value from the provider anew.
    instance.helper = helperProvider.get();
  }

  /**
   * Static single-field variant; unlike injectMembers, it does not check the instance for null.
   */
  public static void injectHelper(
      DbTrackRepository instance, Provider<DatabaseLoadHelper> helperProvider) {
    instance.helper = helperProvider.get();
  }
}
