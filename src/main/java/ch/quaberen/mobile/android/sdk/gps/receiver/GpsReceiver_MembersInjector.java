/*
 * Dagger members injector for GpsReceiver that sets its eventCreator and locationManager fields
 * from two Providers. It writes the package-private fields directly, so it must share the
 * receiver's package.
 */
package ch.quaberen.mobile.android.sdk.gps.receiver;

import android.location.LocationManager;

import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GpsReceiver_MembersInjector implements MembersInjector<GpsReceiver> {
  private final Provider<EventCreator> eventCreatorProvider;
  private final Provider<LocationManager> locationManagerProvider;

  public GpsReceiver_MembersInjector(Provider<EventCreator> eventCreatorProvider,
      Provider<LocationManager> locationManagerProvider) {
    this.eventCreatorProvider = eventCreatorProvider;
    this.locationManagerProvider = locationManagerProvider;
  }

  public static MembersInjector<GpsReceiver> create(Provider<EventCreator> eventCreatorProvider,
      Provider<LocationManager> locationManagerProvider) {
    return new GpsReceiver_MembersInjector(eventCreatorProvider, locationManagerProvider);
  }

  @Override
  public void injectMembers(GpsReceiver instance) {
    // The null check comes first, so neither provider is queried for a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // eventCreator is set before locationManager. If the first provider throws, the second field
    // stays unset.
    instance.eventCreator = eventCreatorProvider.get();
    instance.locationManager = locationManagerProvider.get();
  }

  /**
   * Sets only eventCreator; there is no null check, so a null instance fails on the assignment.
   */
  public static void injectEventCreator(GpsReceiver instance,
      Provider<EventCreator> eventCreatorProvider) {
    instance.eventCreator = eventCreatorProvider.get();
  }

  /**
   * Sets only locationManager, again without a null check on the instance.
   */
  public static void injectLocationManager(GpsReceiver instance,
      Provider<LocationManager> locationManagerProvider) {
    instance.locationManager = locationManagerProvider.get();
  }
}
