/*
 * Fills TimeCheckoutReceiver's package-visible trackRepository field from a provider, calling get
 * on every injection. injectMembers throws NullPointerException for a null receiver before
 * assigning. The static injectTrackRepository assigns directly with no check. create builds an
 * injector around the given provider.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout;

import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimeCheckoutReceiver_MembersInjector implements MembersInjector<TimeCheckoutReceiver> {
  private final Provider<TrackRepository> trackRepositoryProvider;

  public TimeCheckoutReceiver_MembersInjector(Provider<TrackRepository> trackRepositoryProvider) {
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  public static MembersInjector<TimeCheckoutReceiver> create(
      Provider<TrackRepository> trackRepositoryProvider) {
    return new TimeCheckoutReceiver_MembersInjector(trackRepositoryProvider);
  }

  @Override
  public void injectMembers(TimeCheckoutReceiver instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.trackRepository = trackRepositoryProvider.get();
  }

  public static void injectTrackRepository(TimeCheckoutReceiver instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }
}
