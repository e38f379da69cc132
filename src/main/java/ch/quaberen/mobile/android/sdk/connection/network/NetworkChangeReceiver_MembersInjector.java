/*
 * Sets the two injectable fields of a NetworkChangeReceiver from their providers. injectMembers
 * rejects a null receiver with a NullPointerException, then assigns the connection state service
 * and the captive-portal checker in that order. The static inject helpers each set one field with
 * no null check. Every call asks the providers again, so whether repeated broadcasts share one
 * CaptivePortalChecker depends on that provider's scope. This matters because removeCallbacks only
 * cancels runs posted on the same checker's handler.
 */
package ch.quaberen.mobile.android.sdk.connection.network;

import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NetworkChangeReceiver_MembersInjector
    implements MembersInjector<NetworkChangeReceiver> {
  /**
   * This class must stay in the receiver's package because the fields it writes are
   * package-private.
   */
  private final Provider<ConnectionStateService> connectionStateServiceProvider;

  private final Provider<CaptivePortalChecker> captivePortalCheckerProvider;

  public NetworkChangeReceiver_MembersInjector(
      Provider<ConnectionStateService> connectionStateServiceProvider,
      Provider<CaptivePortalChecker> captivePortalCheckerProvider) {
    this.connectionStateServiceProvider = connectionStateServiceProvider;
    this.captivePortalCheckerProvider = captivePortalCheckerProvider;
  }

  public static MembersInjector<NetworkChangeReceiver> create(
      Provider<ConnectionStateService> connectionStateServiceProvider,
      Provider<CaptivePortalChecker> captivePortalCheckerProvider) {
    return new NetworkChangeReceiver_MembersInjector(
        connectionStateServiceProvider, captivePortalCheckerProvider);
  }

  @Override
  public void injectMembers(NetworkChangeReceiver instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.connectionStateService = connectionStateServiceProvider.get();
    instance.captivePortalChecker = captivePortalCheckerProvider.get();
  }

  public static void injectConnectionStateService(
      NetworkChangeReceiver instance,
      Provider<ConnectionStateService> connectionStateServiceProvider) {
    instance.connectionStateService = connectionStateServiceProvider.get();
  }

  public static void injectCaptivePortalChecker(
      NetworkChangeReceiver instance, Provider<CaptivePortalChecker> captivePortalCheckerProvider) {
    instance.captivePortalChecker = captivePortalCheckerProvider.get();
  }
}
