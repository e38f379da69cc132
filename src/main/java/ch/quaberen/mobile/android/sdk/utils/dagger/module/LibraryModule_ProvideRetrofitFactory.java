/*
 * Builds Retrofit through LibraryModule.provideRetrofit, taking its two inputs from the
 * OkHttpClient and Gson Providers it was given. The Providers are stored at construction but not
 * resolved then, so the client and the Gson are obtained only when get runs.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class LibraryModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final LibraryModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  public LibraryModule_ProvideRetrofitFactory(LibraryModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Retrofit get() {
    // okHttpClientProvider.get runs before gsonProvider.get, because Java evaluates arguments left
    // to right. Both are fetched anew on every call, and a null Retrofit from the module fails
    // here.
    return Preconditions.checkNotNull(
        module.provideRetrofit(okHttpClientProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(LibraryModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    return new LibraryModule_ProvideRetrofitFactory(module, okHttpClientProvider, gsonProvider);
  }
}
