package ch.quaberen.mobile.android.sdk.utils.dagger.component;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.access.QuaberenAccessManager;
import ch.quaberen.mobile.android.sdk.api.header.NetworkHeaderInterceptor;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence.GeofenceTransitionsIntentService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion.MotionService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout.TimeCheckoutReceiver;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.BaseReminder;
import ch.quaberen.mobile.android.sdk.connection.network.NetworkChangeReceiver;
import ch.quaberen.mobile.android.sdk.connection.network.OfflineCheckerService;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderReceiver;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationReceiverService;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.gps.location.service.RestartLocationServiceReceiver;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.receiver.GpsReceiver;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.base.BaseRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbTrackRepository;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;
import ch.quaberen.mobile.android.sdk.utils.PerformanceEventData;
import ch.quaberen.mobile.android.sdk.utils.RepositoryMigration;

/**
 * A dagger injection component which is sharable by inheritance with the centralized
 * LibraryComponent. All components which are dependencies to this LibraryComponent can override
 * this interface to support additional inject methods.
 */
public interface InjectionComponent {

    //region Context
    void inject(Context context);
    //endregion

    //region Application
    void inject(QuaberenAccessManager quaberenAccessManager);
    //endregion

    //region API
    void inject(NetworkHeaderInterceptor networkHeaderInterceptor);
    //endregion

    //region CheckoutReminder
    //region CheckoutReminder - Geofence
    void inject(GeofenceTransitionsIntentService geofenceTransitionsIntentService);
    //endregion

    //region CheckoutReminder - Motion
    void inject(MotionService motionService);
    //endregion

    //region CheckoutReminder - Timer
    void inject(TimeCheckoutReceiver timeCheckoutReceiver);
    //endregion

    //region CheckoutReminder - Structure
    void inject(BaseReminder baseReminder);
    //endregion
    //endregion

    //region Connection - Network
    void inject(NetworkChangeReceiver networkChangeReceiver);

    /**
     * The system creates services and receivers itself, so each one must call its own inject
     * method before it uses injected fields.
     */
    void inject(OfflineCheckerService offlineCheckerService);
    //endregion

    //region EventReporting
    //region EventReporting - Service
    void inject(EventReportingService eventReportingService);
    //endregion
    //endregion

    //region GPS
    //region GPS - EventSender
    void inject(EventSenderReceiver eventSenderReceiver);
    //endregion

    //region GPS - Location
    void inject(LocationReceiverService locationReceiverService);

    /**
     * LocationService and its restart receiver are separate framework-created types, so each needs
     * its own method.
     */
    void inject(LocationService locationService);

    void inject(RestartLocationServiceReceiver restartLocationServiceReceiver);

    /**
     * LibraryModule creates MockLocationUtil with plain new, so any field injection it needs has
     * to come from this call.
     */
    void inject(MockLocationUtil mockLocationUtil);
    //endregion

    //region GPS - Receiver
    void inject(GpsReceiver gpsReceiver);
    //endregion
    //endregion

    //region Registration
    //region Registration - Service
    void inject(CustomerService customerService);
    //endregion
    //endregion

    //region Storage
    //region Storage - Database
    void inject(DatabaseLoadHelper databaseLoadHelper);

    void inject(PreloadHelper preloadHelper);

    void inject(SDKQuaberenOpenhelper sdkQuaberenOpenhelper);
    //endregion

    //region Storage - Repository
    void inject(BaseRepository baseRepository);

    /**
     * This needs its own overload: the BaseRepository one fills only fields declared on the base
     * type, even when a subclass is passed.
     */
    void inject(DbTrackRepository dbTrackRepository);
    //endregion
    //endregion

    //region Track
    //region Track - Service
    void inject(TrackService trackService);
    //endregion
    //endregion

    //region Utils
    void inject(PerformanceEventData performanceEventData);

    /**
     * RepositoryMigration calls this from its constructor, so the component must be initialized
     * first.
     */
    void inject(RepositoryMigration repositoryMigration);
    //endregion

}
