/*
 * Builds a new EventSenderAlarm on each get call, passing the Context the provider returns at that
 * moment; create wraps a provider in such a factory.
 */
package ch.quaberen.mobile.android.sdk.gps.event.sender;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventSenderAlarm_Factory implements Factory<EventSenderAlarm> {
  private final Provider<Context> contextProvider;

  public EventSenderAlarm_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventSenderAlarm get() {
    return new EventSenderAlarm(contextProvider.get());
  }

  public static Factory<EventSenderAlarm> create(Provider<Context> contextProvider) {
    return new EventSenderAlarm_Factory(contextProvider);
  }
}
