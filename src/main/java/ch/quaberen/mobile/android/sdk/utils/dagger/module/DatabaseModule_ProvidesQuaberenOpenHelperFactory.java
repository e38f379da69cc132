/*
 * Factory that builds an SDKQuaberenOpenhelper by first resolving a Context from its provider and
 * then passing that Context to the module's provider method.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvidesQuaberenOpenHelperFactory implements Factory<SDKQuaberenOpenhelper> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvidesQuaberenOpenHelperFactory(DatabaseModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SDKQuaberenOpenhelper get() {
    // The Context is fetched on every get, before the module is called; a null helper from the
    // module throws NullPointerException instead of being handed on.
    return Preconditions.checkNotNull(module.providesQuaberenOpenHelper(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SDKQuaberenOpenhelper> create(DatabaseModule module,
      Provider<Context> contextProvider) {
    return new DatabaseModule_ProvidesQuaberenOpenHelperFactory(module, contextProvider);
  }
}
