/*
 * Supplies TravelDayRepository to Dagger by resolving Gson and the Context from their providers on
 * each get() and passing both to providesTravelDayRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvidesTravelDayRepositoryFactory
    implements Factory<TravelDayRepository> {
  private final RepositoryModule module;

  private final Provider<Gson> gsonProvider;

  /**
   * The Context is only fetched when get() runs; the module uses it to open the preferences file
   * for the repository.
   */
  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvidesTravelDayRepositoryFactory(
      RepositoryModule module, Provider<Gson> gsonProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Gson is resolved before the Context because Java evaluates arguments left to right. A null
   * result throws NullPointerException, and this class caches nothing.
   */
  @Override
  public TravelDayRepository get() {
    return Preconditions.checkNotNull(
        module.providesTravelDayRepository(gsonProvider.get(), contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor, offered as a static method.
   */
  public static Factory<TravelDayRepository> create(
      RepositoryModule module, Provider<Gson> gsonProvider, Provider<Context> contextProvider) {
    return new RepositoryModule_ProvidesTravelDayRepositoryFactory(module, gsonProvider, contextProvider);
  }
}
