/*
 * Supplies EventCreator instances to the injection graph: create stores the three providers, and
 * each get call asks them for an EventRepository, TrackRepository and EnvironmentInfo and passes
 * these straight to the constructor. No member injection follows here, because EventCreator
 * receives all of its collaborators through its constructor.
 */
package ch.quaberen.mobile.android.sdk.gps.event;

import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventCreator_Factory implements Factory<EventCreator> {
  private final Provider<EventRepository> eventRepositoryProvider;
  private final Provider<TrackRepository> trackRepositoryProvider;
  private final Provider<EnvironmentInfo> environmentInfoProvider;

  public EventCreator_Factory(
      Provider<EventRepository> eventRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<EnvironmentInfo> environmentInfoProvider) {
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.environmentInfoProvider = environmentInfoProvider;
  }

  @Override
  public EventCreator get() {
    // A new EventCreator is built on every call; whether the repositories it gets are shared
    // depends on how their providers are scoped.
    return new EventCreator(
        eventRepositoryProvider.get(),
        trackRepositoryProvider.get(),
        environmentInfoProvider.get());
  }

  public static Factory<EventCreator> create(
      Provider<EventRepository> eventRepositoryProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<EnvironmentInfo> environmentInfoProvider) {
    return new EventCreator_Factory(
        eventRepositoryProvider, trackRepositoryProvider, environmentInfoProvider);
  }
}
