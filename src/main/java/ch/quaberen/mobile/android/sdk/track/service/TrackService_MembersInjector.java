/*
 * Fills the dependency fields of a TrackService from eight Dagger Providers, which it assigns by
 * direct field access. Callers build the injector through create (or the constructor), which only
 * stores the providers, and then call injectMembers on each TrackService instance. That call asks
 * every provider for a value at that moment, so whether two services end up sharing an object
 * depends on how each binding is scoped, not on this class. The static inject methods set exactly
 * one field from one provider and need no injector instance.
 */
package ch.quaberen.mobile.android.sdk.track.service;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderAlarm;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrackService_MembersInjector implements MembersInjector<TrackService> {
    /**
     * Providers are kept instead of resolved values, so nothing is created until injectMembers or
     * a static inject method calls get().
     */
    private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

    private final Provider<TrackingPointService> trackingPointServiceProvider;

    private final Provider<TravelLocationHandler> travelLocationHandlerProvider;

    private final Provider<Context> contextProvider;

    private final Provider<EventSenderAlarm> eventSenderAlarmProvider;

    private final Provider<TrackRepository> trackRepositoryProvider;

    private final Provider<AutoCheckoutRepository> autoCheckOutRepositoryProvider;

    private final Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider;

    /**
     * Only stores the providers and checks none of them for null; a null provider fails later,
     * when injectMembers calls get() on it.
     */
    public TrackService_MembersInjector(Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
            Provider<TrackingPointService> trackingPointServiceProvider,
            Provider<TravelLocationHandler> travelLocationHandlerProvider,
            Provider<Context> contextProvider,
            Provider<EventSenderAlarm> eventSenderAlarmProvider,
            Provider<TrackRepository> trackRepositoryProvider,
            Provider<AutoCheckoutRepository> autoCheckOutRepositoryProvider,
            Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider) {
        this.databaseLoadHelperProvider = databaseLoadHelperProvider;
        this.trackingPointServiceProvider = trackingPointServiceProvider;
        this.travelLocationHandlerProvider = travelLocationHandlerProvider;
        this.contextProvider = contextProvider;
        this.eventSenderAlarmProvider = eventSenderAlarmProvider;
        this.trackRepositoryProvider = trackRepositoryProvider;
        this.autoCheckOutRepositoryProvider = autoCheckOutRepositoryProvider;
        this.checkoutReminderHandlerProvider = checkoutReminderHandlerProvider;
    }

    /**
     * Factory with the same parameter order as the constructor. Every parameter has a different
     * Provider type, so passing two providers in the wrong order does not compile.
     */
    public static MembersInjector<TrackService> create(Provider<DatabaseLoadHelper> databaseLoadHelperProvider,
            Provider<TrackingPointService> trackingPointServiceProvider,
            Provider<TravelLocationHandler> travelLocationHandlerProvider,
            Provider<Context> contextProvider,
            Provider<EventSenderAlarm> eventSenderAlarmProvider,
            Provider<TrackRepository> trackRepositoryProvider,
            Provider<AutoCheckoutRepository> autoCheckOutRepositoryProvider,
            Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider) {
        return new TrackService_MembersInjector(databaseLoadHelperProvider,
                                trackingPointServiceProvider,
                                travelLocationHandlerProvider,
                                contextProvider,
                                eventSenderAlarmProvider,
                                trackRepositoryProvider,
                                autoCheckOutRepositoryProvider,
                                checkoutReminderHandlerProvider);
    }

    @Override
    public void injectMembers(TrackService instance) {
        // The instance is checked before any assignment, so a null target fails with this message
        // and no provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each field gets its own get() call, so a provider that throws stops injection partway
        // through: fields assigned above it are set and those below stay untouched.
        instance.databaseLoadHelper = databaseLoadHelperProvider.get();
        instance.trackingPointService = trackingPointServiceProvider.get();
        instance.travelLocationHandler = travelLocationHandlerProvider.get();
        // The Context is whatever the provider supplies; this class does not check or narrow which
        // kind of Context it is.
        instance.context = contextProvider.get();
        instance.eventSenderAlarm = eventSenderAlarmProvider.get();
        instance.trackRepository = trackRepositoryProvider.get();
        instance.autoCheckOutRepository = autoCheckOutRepositoryProvider.get();
        instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
    }

    /**
     * Unlike injectMembers, the static single-field injectors do not check the instance, so a null
     * instance throws a plain NullPointerException at the assignment.
     */
    public static void injectDatabaseLoadHelper(TrackService instance,
            Provider<DatabaseLoadHelper> databaseLoadHelperProvider) {
        instance.databaseLoadHelper = databaseLoadHelperProvider.get();
    }

    public static void injectTrackingPointService(TrackService instance,
            Provider<TrackingPointService> trackingPointServiceProvider) {
        instance.trackingPointService = trackingPointServiceProvider.get();
    }

    public static void injectTravelLocationHandler(TrackService instance,
            Provider<TravelLocationHandler> travelLocationHandlerProvider) {
        instance.travelLocationHandler = travelLocationHandlerProvider.get();
    }

    public static void injectContext(TrackService instance, Provider<Context> contextProvider) {
        instance.context = contextProvider.get();
    }

    public static void injectEventSenderAlarm(TrackService instance,
            Provider<EventSenderAlarm> eventSenderAlarmProvider) {
        instance.eventSenderAlarm = eventSenderAlarmProvider.get();
    }

    public static void injectTrackRepository(TrackService instance,
            Provider<TrackRepository> trackRepositoryProvider) {
        instance.trackRepository = trackRepositoryProvider.get();
    }

    public static void injectAutoCheckOutRepository(TrackService instance,
            Provider<AutoCheckoutRepository> autoCheckOutRepositoryProvider) {
        instance.autoCheckOutRepository = autoCheckOutRepositoryProvider.get();
    }

    /**
     * Sets only checkoutReminderHandler and leaves every other field as it was, so it can be
     * called before or after injectMembers.
     */
    public static void injectCheckoutReminderHandler(TrackService instance,
            Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider) {
        instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
    }
}
