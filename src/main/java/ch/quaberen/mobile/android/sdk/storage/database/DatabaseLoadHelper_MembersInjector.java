/*
 * Dagger members injector that fills DatabaseLoadHelper's quaberenOpenhelper field from a
 * provider. It writes the field directly from another class, which is why that field has package
 * visibility.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class DatabaseLoadHelper_MembersInjector implements MembersInjector<DatabaseLoadHelper> {
  private final Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider;

  public DatabaseLoadHelper_MembersInjector(
      Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    this.quaberenOpenhelperProvider = quaberenOpenhelperProvider;
  }

  public static MembersInjector<DatabaseLoadHelper> create(
      Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    return new DatabaseLoadHelper_MembersInjector(quaberenOpenhelperProvider);
  }

  @Override
  public void injectMembers(DatabaseLoadHelper instance) {
    if (instance == null) {
      // A null instance is rejected here, before any field is written.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on every injection, and its scope decides whether each call returns
    // the same helper.
    instance.quaberenOpenhelper = quaberenOpenhelperProvider.get();
  }

  /**
   * Does the same assignment for one instance, without the null check.
   */
  public static void injectQuaberenOpenhelper(
      DatabaseLoadHelper instance, Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    instance.quaberenOpenhelper = quaberenOpenhelperProvider.get();
  }
}
