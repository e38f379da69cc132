/*
 * Dagger members injector that fills the trackRepository field of RestartLocationServiceReceiver
 * from a Provider. It writes the package-private field directly, so it must stay in the receiver's
 * package.
 */
package ch.quaberen.mobile.android.sdk.gps.location.service;

import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RestartLocationServiceReceiver_MembersInjector
    implements MembersInjector<RestartLocationServiceReceiver> {
  private final Provider<TrackRepository> trackRepositoryProvider;

  public RestartLocationServiceReceiver_MembersInjector(
      Provider<TrackRepository> trackRepositoryProvider) {
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  public static MembersInjector<RestartLocationServiceReceiver> create(
      Provider<TrackRepository> trackRepositoryProvider) {
    return new RestartLocationServiceReceiver_MembersInjector(trackRepositoryProvider);
  }

  @Override
  public void injectMembers(RestartLocationServiceReceiver instance) {
    // A null instance is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on each call; whether every receiver gets the same repository
    // depends on the provider's scope.
    instance.trackRepository = trackRepositoryProvider.get();
  }

  /**
   * Static variant that sets only this field and has no null check, so a null instance fails at
   * the assignment.
   */
  public static void injectTrackRepository(RestartLocationServiceReceiver instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }
}
