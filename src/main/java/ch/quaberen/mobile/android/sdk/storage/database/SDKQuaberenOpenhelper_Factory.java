/*
 * Dagger factory for the open helper: each get() call builds a new helper from the provided
 * Context, then runs the supplied members injector on it.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SDKQuaberenOpenhelper_Factory implements Factory<SDKQuaberenOpenhelper> {
  private final MembersInjector<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperMembersInjector;

  private final Provider<Context> contextProvider;

  public SDKQuaberenOpenhelper_Factory(
      MembersInjector<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperMembersInjector,
      Provider<Context> contextProvider) {
    this.sDKQuaberenOpenhelperMembersInjector = sDKQuaberenOpenhelperMembersInjector;
    this.contextProvider = contextProvider;
  }

  @Override
  public SDKQuaberenOpenhelper get() {
    // Members injection runs after the constructor, which has already injected through the library
    // component holder.
    return MembersInjectors.injectMembers(
        sDKQuaberenOpenhelperMembersInjector, new SDKQuaberenOpenhelper(contextProvider.get()));
  }

  /**
   * Only wraps the two inputs in a new factory; no helper is built until get() is called.
   */
  public static Factory<SDKQuaberenOpenhelper> create(
      MembersInjector<SDKQuaberenOpenhelper> sDKQuaberenOpenhelperMembersInjector,
      Provider<Context> contextProvider) {
    return new SDKQuaberenOpenhelper_Factory(sDKQuaberenOpenhelperMembersInjector, contextProvider);
  }
}
