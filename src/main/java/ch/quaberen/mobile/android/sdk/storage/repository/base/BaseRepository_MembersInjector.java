/*
 * Sets the Gson and Context fields of an already built BaseRepository from two Dagger providers.
 * It can set both at once through injectMembers, or one field at a time through the static
 * helpers.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.base;

import android.content.Context;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseRepository_MembersInjector implements MembersInjector<BaseRepository> {
  private final Provider<Gson> gsonConverterProvider;

  private final Provider<Context> contextProvider;

  public BaseRepository_MembersInjector(
      Provider<Gson> gsonConverterProvider, Provider<Context> contextProvider) {
    this.gsonConverterProvider = gsonConverterProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<BaseRepository> create(
      Provider<Gson> gsonConverterProvider, Provider<Context> contextProvider) {
    return new BaseRepository_MembersInjector(gsonConverterProvider, contextProvider);
  }

  @Override
  public void injectMembers(BaseRepository instance) {
    // A null target is rejected with NullPointerException before either provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection asks its provider again, so the instance gets whatever the binding returns at
    // that moment.
    instance.gsonConverter = gsonConverterProvider.get();
    instance.context = contextProvider.get();
  }

  /**
   * Unlike injectMembers, the static helpers do not check the instance for null.
   */
  public static void injectGsonConverter(
      BaseRepository instance, Provider<Gson> gsonConverterProvider) {
    instance.gsonConverter = gsonConverterProvider.get();
  }

  public static void injectContext(BaseRepository instance, Provider<Context> contextProvider) {
    instance.context = contextProvider.get();
  }
}
