/*
 * Sets NetworkHeaderInterceptor's two @Inject fields from providers. Each injection calls get() on
 * the providers, so whether instances are shared depends on how those providers are scoped.
 * NetworkHeaderInterceptor reaches this through the library component's inject method during its
 * constructor.
 */
package ch.quaberen.mobile.android.sdk.api.header;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NetworkHeaderInterceptor_MembersInjector implements MembersInjector<NetworkHeaderInterceptor> {
  private final Provider<UserCredentialsRepository> userCredentialsRepositoryProvider;
  private final Provider<Context> contextProvider;

  public NetworkHeaderInterceptor_MembersInjector(Provider<UserCredentialsRepository> userCredentialsRepositoryProvider, Provider<Context> contextProvider) {  
    this.userCredentialsRepositoryProvider = userCredentialsRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<NetworkHeaderInterceptor> create(Provider<UserCredentialsRepository> userCredentialsRepositoryProvider, Provider<Context> contextProvider) {  
      return new NetworkHeaderInterceptor_MembersInjector(userCredentialsRepositoryProvider, contextProvider);
  }

  @Override
  public void injectMembers(NetworkHeaderInterceptor instance) {  
    // Rejects null up front so the failure names the cause, instead of failing on the first field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
    instance.context = contextProvider.get();
  }

  /**
   * Single-field helpers that set only one field and do no null check on the instance.
   */
  public static void injectUserCredentialsRepository(NetworkHeaderInterceptor instance, Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
  }

  public static void injectContext(NetworkHeaderInterceptor instance, Provider<Context> contextProvider) {
    instance.context = contextProvider.get();
  }
}
