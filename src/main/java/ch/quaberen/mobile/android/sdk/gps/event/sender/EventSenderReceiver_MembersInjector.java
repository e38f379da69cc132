/*
 * Fills the three injected fields of an EventSenderReceiver from providers, which is how a
 * receiver built through its no-arg constructor gets its collaborators. injectMembers sets all
 * three fields at once, each from its own provider get call. The static inject methods each set
 * one field from a provider passed in. The providers are kept from construction or create and are
 * asked for values only when injection runs.
 */
package ch.quaberen.mobile.android.sdk.gps.event.sender;

import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EventSenderReceiver_MembersInjector implements MembersInjector<EventSenderReceiver> {
  private final Provider<EventService> eventServiceProvider;
  private final Provider<EventSenderAlarm> eventSenderAlarmProvider;
  private final Provider<TrackRepository> trackRepositoryProvider;

  public EventSenderReceiver_MembersInjector(
      Provider<EventService> eventServiceProvider,
      Provider<EventSenderAlarm> eventSenderAlarmProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    this.eventServiceProvider = eventServiceProvider;
    this.eventSenderAlarmProvider = eventSenderAlarmProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  public static MembersInjector<EventSenderReceiver> create(
      Provider<EventService> eventServiceProvider,
      Provider<EventSenderAlarm> eventSenderAlarmProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    return new EventSenderReceiver_MembersInjector(
        eventServiceProvider, eventSenderAlarmProvider, trackRepositoryProvider);
  }

  @Override
  public void injectMembers(EventSenderReceiver instance) {
    // A null receiver is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.eventService = eventServiceProvider.get();
    instance.eventSenderAlarm = eventSenderAlarmProvider.get();
    instance.trackRepository = trackRepositoryProvider.get();
  }

  /**
   * Unlike injectMembers, the static setters do no null check, so a null instance throws
   * NullPointerException when the field is written.
   */
  public static void injectEventService(
      EventSenderReceiver instance, Provider<EventService> eventServiceProvider) {
    instance.eventService = eventServiceProvider.get();
  }

  public static void injectEventSenderAlarm(
      EventSenderReceiver instance, Provider<EventSenderAlarm> eventSenderAlarmProvider) {
    instance.eventSenderAlarm = eventSenderAlarmProvider.get();
  }

  public static void injectTrackRepository(
      EventSenderReceiver instance, Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }
}
