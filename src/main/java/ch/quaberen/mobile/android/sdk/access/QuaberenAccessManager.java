/*
 * Builds the SDK's entry point. The constructor first updates the platform security provider, then
 * builds the dependency graph and injects thirteen service and repository fields into this object.
 * It then prepares the database, stores the channel id, registers two checkout reminders and three
 * broadcast receivers, and plants a file logging tree. Order matters: the injected fields are null
 * until the inject call, and every later step uses them. After construction the public getters
 * hand ten of the injected services to the app, while channelRepository, checkoutReminderHandler
 * and userCredentialsRepository are used only inside the constructor. A Google Play Services
 * failure does not stop construction; it is reported as a sticky event bus event instead.
 */
package ch.quaberen.mobile.android.sdk.access;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.bonus.service.BonusService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence.GeofenceCheckoutReminder;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout.TimeCheckoutReminder;
import ch.quaberen.mobile.android.sdk.checkoutreminder.service.CheckoutReminderService;
import ch.quaberen.mobile.android.sdk.connection.network.NetworkChangeReceiver;
import ch.quaberen.mobile.android.sdk.core.CoreService;
import ch.quaberen.mobile.android.sdk.eventbus.GooglePlayServicesErrorNotification;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.gps.location.service.RestartLocationServiceReceiver;
import ch.quaberen.mobile.android.sdk.gps.receiver.GpsReceiver;
import ch.quaberen.mobile.android.sdk.logging.FileLoggingTree;
import ch.quaberen.mobile.android.sdk.masterdata.service.MasterDataService;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;
import ch.quaberen.mobile.android.sdk.station.service.StationService;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;
import ch.quaberen.mobile.android.sdk.travelday.service.TravelDayService;
import ch.quaberen.mobile.android.sdk.utils.RepositoryMigration;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The constructor is public and not marked for injection, so each call to it creates a separate
 * manager and runs all of its setup steps again.
 */
@Singleton
public class QuaberenAccessManager {

    @Inject
    CustomerService customerService;

    @Inject
    TrackService trackService;

    @Inject
    ChannelRepository channelRepository;

    @Inject
    StationService stationService;

    @Inject
    TravelDayService travelDayService;

    @Inject
    CheckoutReminderHandler checkoutReminderHandler;

    @Inject
    AboService aboService;

    @Inject
    EventReportingService eventReportingService;

    @Inject
    CoreService coreService;

    @Inject
    MasterDataService masterDataService;

    @Inject
    CheckoutReminderService checkoutReminderService;

    @Inject
    BonusService bonusService;

    @Inject
    UserCredentialsRepository userCredentialsRepository;

    /**
     * The passed context registers the receivers, while the reminders get its application context;
     * sdkConfiguration goes to the component and also supplies the channel id.
     */
    public QuaberenAccessManager(Context context, SDKConfiguration sdkConfiguration) {

        //Update the Security Provider if necessary
        updateSecurityProviderIfNeeded(context);

        //Construct the Dagger LibraryComponent
        LibraryComponent.Holder.initialize(context, sdkConfiguration);
        // This must run after initialize and before any step below: channelRepository,
        // checkoutReminderHandler and userCredentialsRepository are still null until it fills
        // every @Inject field.
        LibraryComponent.Holder.getLibraryComponent().inject(this);

        //Initialize the Database
        new PreloadHelper().initializeDatabase();

        // Writes the configured channel id into the injected repository, so it can only follow the
        // inject call.
        channelRepository.setChannelId(sdkConfiguration.getChannelId());

        //Enable both checkout reminders: the timeout based one and the geofence based one
        checkoutReminderHandler.addReminder(new TimeCheckoutReminder(context.getApplicationContext()));
        // The geofence reminder also receives the handler it is being added to, and both reminders
        // hold the long-lived application context rather than the passed context.
        checkoutReminderHandler.addReminder(new GeofenceCheckoutReminder(context.getApplicationContext(), checkoutReminderHandler));

        new RepositoryMigration();

        //Register the BroadcastReceivers to be able to track connectivity and GPS state
        context.registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(new GpsReceiver(), new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The receiver listens for a custom action string rather than a system broadcast, so only
        // senders broadcasting exactly this action reach it.
        context.registerReceiver(new RestartLocationServiceReceiver(), new IntentFilter("ch.quaberen.mobile.android.sdk.broadcast.RESTART_LOCATION_SERVICE"));

        // Initialize Timber's logging-capabilities
        Timber.plant(new FileLoggingTree(userCredentialsRepository, context));
    }


    /**
     * The getters return the instances set by the inject call in the constructor; this class never
     * replaces them afterwards.
     */
    public CustomerService getCustomerService() {
        return customerService;
    }

    public StationService getStationService() {
        return stationService;
    }

    public TrackService getTrackService() {
        return trackService;
    }

    public TravelDayService getTravelDayService() {
        return travelDayService;
    }

    public AboService getAboService() {
        return aboService;
    }

    public EventReportingService getEventReportingService() {
        return eventReportingService;
    }

    public CoreService getCoreService() {
        return coreService;
    }

    public MasterDataService getMasterDataService() {
        return masterDataService;
    }

    public CheckoutReminderService getCheckoutReminderService() {
        return checkoutReminderService;
    }

    public BonusService getBonusService() {
        return bonusService;
    }

    /**
     * This runs first in the constructor, before injection, so it cannot use injected fields. Both
     * catch branches act the same way: they print the trace and post the error event, and the
     * constructor continues in either case.
     */
    private void updateSecurityProviderIfNeeded(Context context) {
        try {
            // The call blocks while it updates the provider. A repairable exception means Play
            // Services can be fixed on the device; a not-available exception means they cannot.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();

            // Notify any component that Google Play Services are currently not available
            sendGooglePlayServicesErrorNotification();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();

            // Notify any component that Google Play Services are currently not available
            sendGooglePlayServicesErrorNotification();
        }
    }

    /**
     * postSticky keeps the last event of this type on the default bus, so subscribers that
     * register after the manager is built still receive it.
     */
    private void sendGooglePlayServicesErrorNotification() {
        EventBus.getDefault().postSticky(new GooglePlayServicesErrorNotification());
    }
}
