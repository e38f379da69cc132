/*
 * Fills the two dependency fields of an OfflineCheckerService, eventCreator and trackRepository,
 * from Dagger providers held since construction. injectMembers rejects a null target and then sets
 * both fields, and the static helpers set one field each.
 */
package ch.quaberen.mobile.android.sdk.connection.network;

import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OfflineCheckerService_MembersInjector implements MembersInjector<OfflineCheckerService> {
  /**
   * Each get() call may hand out a new or a shared instance, as the provider decides.
   */
  private final Provider<EventCreator> eventCreatorProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  public OfflineCheckerService_MembersInjector(Provider<EventCreator> eventCreatorProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    this.eventCreatorProvider = eventCreatorProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  public static MembersInjector<OfflineCheckerService> create(
      Provider<EventCreator> eventCreatorProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    return new OfflineCheckerService_MembersInjector(eventCreatorProvider, trackRepositoryProvider);
  }

  @Override
  public void injectMembers(OfflineCheckerService instance) {
    // Failing here means neither provider is asked for an instance when the target is null.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventCreator = eventCreatorProvider.get();
    instance.trackRepository = trackRepositoryProvider.get();
  }

  /**
   * There is no null check here, so a null instance throws NullPointerException only after the
   * provider's get() has already run.
   */
  public static void injectEventCreator(OfflineCheckerService instance,
      Provider<EventCreator> eventCreatorProvider) {
    instance.eventCreator = eventCreatorProvider.get();
  }

  public static void injectTrackRepository(OfflineCheckerService instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }
}
