/*
 * Dagger members injector that sets PreloadHelper's package-visible quaberenOpenhelper field from
 * a provider. It has the same shape as the DatabaseLoadHelper injector.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class PreloadHelper_MembersInjector implements MembersInjector<PreloadHelper> {
  private final Provider<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperProvider;

  public PreloadHelper_MembersInjector(
      Provider<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperProvider) {
    this.sDKQuaberenOpenhelperProvider = sDKQuaberenOpenhelperProvider;
  }

  public static MembersInjector<PreloadHelper> create(
      Provider<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperProvider) {
    return new PreloadHelper_MembersInjector(sDKQuaberenOpenhelperProvider);
  }

  @Override
  public void injectMembers(PreloadHelper instance) {
    if (instance == null) {
      // A null instance is rejected before the field is touched.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks the provider again, and its scope decides whether the same helper is
    // returned.
    instance.quaberenOpenhelper = sDKQuaberenOpenhelperProvider.get();
  }

  /**
   * Performs the same assignment for a given instance, without the null check.
   */
  public static void injectSDKQuaberenOpenhelper(
      PreloadHelper instance, Provider<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperProvider) {
    instance.quaberenOpenhelper = sDKQuaberenOpenhelperProvider.get();
  }
}
