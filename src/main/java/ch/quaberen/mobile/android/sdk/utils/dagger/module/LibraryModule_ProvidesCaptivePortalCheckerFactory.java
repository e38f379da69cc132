/*
 * Factory that builds a CaptivePortalChecker by resolving a ConnectionStateService from its
 * provider and passing it to the provider method of LibraryModule.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.connection.network.CaptivePortalChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidesCaptivePortalCheckerFactory implements Factory<CaptivePortalChecker> {
  private final LibraryModule module;

  private final Provider<ConnectionStateService> connectionStateServiceProvider;

  public LibraryModule_ProvidesCaptivePortalCheckerFactory(LibraryModule module,
      Provider<ConnectionStateService> connectionStateServiceProvider) {
    this.module = module;
    this.connectionStateServiceProvider = connectionStateServiceProvider;
  }

  @Override
  public CaptivePortalChecker get() {
    // Every get asks the provider for a service and calls the module again, so this class caches
    // nothing. A null checker from the module throws NullPointerException with the message shown.
    return Preconditions.checkNotNull(module.providesCaptivePortalChecker(connectionStateServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CaptivePortalChecker> create(LibraryModule module,
      Provider<ConnectionStateService> connectionStateServiceProvider) {
    return new LibraryModule_ProvidesCaptivePortalCheckerFactory(module, connectionStateServiceProvider);
  }
}
