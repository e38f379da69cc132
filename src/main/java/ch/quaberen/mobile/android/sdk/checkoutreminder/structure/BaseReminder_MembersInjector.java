/*
 * Fills the injectable field of a BaseReminder. injectMembers rejects null and then assigns
 * trackRepository from the provider, while the static helper makes the same assignment without the
 * null check. Each call asks the provider again, so which instance is received depends on the
 * provider's scope.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.structure;

import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseReminder_MembersInjector implements MembersInjector<BaseReminder> {
  private final Provider<TrackRepository> trackRepositoryProvider;

  public BaseReminder_MembersInjector(Provider<TrackRepository> trackRepositoryProvider) {
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  public static MembersInjector<BaseReminder> create(
      Provider<TrackRepository> trackRepositoryProvider) {
    return new BaseReminder_MembersInjector(trackRepositoryProvider);
  }

  @Override
  public void injectMembers(BaseReminder instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Works for any subclass because it only touches the field declared in BaseReminder.
    instance.trackRepository = trackRepositoryProvider.get();
  }

  public static void injectTrackRepository(
      BaseReminder instance, Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }
}
