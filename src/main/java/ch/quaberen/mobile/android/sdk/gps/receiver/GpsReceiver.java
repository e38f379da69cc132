/*
 * Reacts to location-provider change broadcasts by reading whether the gps and network providers
 * are enabled. It posts both flags as a sticky LocationSettingsChangedNotification and records a
 * GPS_OFF event unless both providers are on. Dependencies come from the library component at
 * construction through the overridable inject method. An event bus can be set with setEventBus;
 * otherwise the default bus is taken on the first broadcast.
 */
package ch.quaberen.mobile.android.sdk.gps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import ch.quaberen.mobile.android.sdk.eventbus.LocationSettingsChangedNotification;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives location provider changes, posts the new location settings and creates a GPS_OFF event if high accuracy is disabled.
 * 
 */
public class GpsReceiver extends BroadcastReceiver {
  /**
   * Action of the broadcast sent when the location providers change.
   */
  public static final String ACTION_LOCATION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";
  
  @Inject
  EventCreator eventCreator;
  @Inject
  LocationManager locationManager;
  
  private EventBus eventBus = null;

  public GpsReceiver() {
    inject();
  }

  /**
   * The component is not null-checked, so constructing the receiver before the library component
   * exists throws a NullPointerException.
   */
  protected void inject() {
	LibraryComponent component = LibraryComponent.Holder.getLibraryComponent();
    component.inject(this);
  }

  public void setEventBus(EventBus eventBus){
    this.eventBus = eventBus;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (eventBus == null) {
      eventBus = EventBus.getDefault();
    }
    // matches treats the constant as a regular expression, so each dot matches any character; a
    // broadcast without an action throws here.
    if (intent.getAction().matches(ACTION_LOCATION_PROVIDERS_CHANGED)) {
      boolean gps = locationManager.isProviderEnabled("gps");
      boolean network = locationManager.isProviderEnabled("network");
      // High accuracy counts as available only when both providers are on; for example, gps on
      // with network off still counts as disabled.
      boolean fineLocationAvailable = gps && network;

      Logger.i("location settings changed. High accuracy is " + (fineLocationAvailable ? "enabled" : "disabled"));

      // Posted sticky so subscribers that register later still receive the latest provider state.
      eventBus.postSticky(new LocationSettingsChangedNotification(gps, network));
      
      if (!fineLocationAvailable) {
        eventCreator.createEvent(Event.EventType.GPS_OFF);
      }
    }   
  }
}
