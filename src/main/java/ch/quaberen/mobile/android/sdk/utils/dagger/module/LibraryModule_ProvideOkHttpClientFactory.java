/*
 * Supplies the OkHttpClient from LibraryModule.provideOkHttpClient. get asks the module again on
 * every call and adds no caching. Preconditions.checkNotNull turns a null from the module into a
 * NullPointerException.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class LibraryModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final LibraryModule module;

  public LibraryModule_ProvideOkHttpClientFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(LibraryModule module) {
    return new LibraryModule_ProvideOkHttpClientFactory(module);
  }
}
