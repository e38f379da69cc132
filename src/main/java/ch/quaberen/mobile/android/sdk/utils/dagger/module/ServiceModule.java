/*
 * Supplies the SDK's service objects to a Dagger object graph. Each @Provides method takes its
 * collaborators as parameters, which Dagger fills from other bindings, and returns one new service
 * built from them. Most provide methods only forward to a protected create method, so a subclass
 * of this module can override that method to return a different instance while keeping the same
 * binding and @Singleton scope. EventService and TravelDayService are built inline and have no
 * such hook. CoreService draws two of its inputs, ConnectionStateService and EventService, from
 * bindings declared in this same module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.bonus.service.BonusService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.service.CheckoutReminderService;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.core.CoreService;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.masterdata.service.MasterDataService;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;
import ch.quaberen.mobile.android.sdk.station.service.StationService;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;
import ch.quaberen.mobile.android.sdk.track.DisplayDelegate;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;
import ch.quaberen.mobile.android.sdk.travelday.service.TravelDayService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit2.Retrofit;

/**
 * Not final and without a custom constructor, so it can be subclassed. The factories in this
 * package call the provide methods on whatever module instance they hold, so overrides of the
 * create methods reach them.
 */
@Module
public class ServiceModule {

	@Provides
	@Singleton
	public AboService provideAboService(final ServiceWrapper serviceWrapper,
										final AbonnementRepository abonnementRepository) {
		return createAboService(serviceWrapper, abonnementRepository);
	}

    /**
     * This is the one service here given a TravelLocationHandler. All four arguments, including
     * Retrofit, pass unchanged to createStationService.
     */
    @Provides
    @Singleton
    public StationService providesStationService(final TravelLocationHandler travelLocationHandler,
                                                 final DatabaseLoadHelper databaseLoadHelper,
                                                 final SchedulerWrapper schedulerWrapper,
                                                 Retrofit retrofit) {
        return createStationService(travelLocationHandler, databaseLoadHelper, schedulerWrapper, retrofit);
    }

    /**
     * None of the five arguments is altered here; createMasterDataService adds a sixth
     * collaborator, a new PreloadHelper, which does not come from the graph.
     */
    @Provides
    @Singleton
	public MasterDataService providesMasterDataService(final MasterDataStatusRepository masterDataStatusRepository,
													   final VerbundRepository verbundRepository,
													   final TrackRepository trackRepository,
													   final SchedulerWrapper schedulerWrapper,
													   Retrofit retrofit) {
		return createMasterDataService(masterDataStatusRepository, verbundRepository, trackRepository, schedulerWrapper, retrofit);
	}


    /**
     * Whether this service shares its DatabaseLoadHelper with StationService depends on how
     * DatabaseLoadHelper itself is bound, not on this method.
     */
    @Provides
    @Singleton
    public CheckoutReminderService providesCheckoutReminderService(final CheckoutReminderHandler checkoutReminderHandler, DatabaseLoadHelper databaseLoadHelper) {
        return createCheckoutReminderService(checkoutReminderHandler, databaseLoadHelper);
    }


    /**
     * Built inline rather than through a create method, so overriding the module cannot swap this
     * instance. providesCoreService consumes this binding, so CoreService gets the scoped
     * EventService.
     */
    @Provides
	@Singleton
	public EventService providesEventService(final ServiceWrapper serviceWrapper, EventRepository eventRepository) {
		return new EventService(serviceWrapper, eventRepository);
	}


	/**
	 * Forwards to createCustomerService, which is the override point for this binding.
	 */
	@Provides
	@Singleton
	public CustomerService provideCustomerService(final ServiceWrapper serviceWrapper) {
		return createCustomerService(serviceWrapper);
	}

	/**
	 * The DisplayDelegate that TrackService needs is not taken from the graph; createTrackService
	 * makes it.
	 */
	@Provides
	@Singleton
	public TrackService provideTrackService(final ServiceWrapper serviceWrapper) {
		return createTrackService(serviceWrapper);
	}


	/**
	 * The only binding here that takes SDKConfiguration. It shares the TrackRepository type with
	 * MasterDataService and EventReportingService.
	 */
	@Provides
	@Singleton
	public TrackingPointService provideTrackingPointService(final ServiceWrapper serviceWrapper,
															final TrackRepository trackRepository,
															final SDKConfiguration sdkConfiguration) {
		return createTrackingPointService(serviceWrapper, trackRepository, sdkConfiguration);
	}

	/**
	 * Like providesEventService, this constructs the service directly, so no create method exists
	 * for a subclass to override.
	 */
	@Provides
	@Singleton
	public TravelDayService providesTravelDayService(final ServiceWrapper serviceWrapper,
													 final TravelDayRepository travelDayRepository) {
		return new TravelDayService(serviceWrapper, travelDayRepository);
	}

	@Provides
	@Singleton
	public ConnectionStateService providesConnetionStateService(ServiceWrapper serviceWrapper) {
		return createConnectionStateService(serviceWrapper);
	}

	/**
	 * Consumers inject EventReportingService by type, so the method name matters only to the
	 * factory that calls it.
	 */
	@Provides
	@Singleton
	public EventReportingService providesEventDetectionService(ServiceWrapper serviceWrapper,
															   TrackRepository trackRepository) {
		return createEventDetectionService(serviceWrapper, trackRepository);
	}

	/**
	 * Dagger must build ServiceWrapper, ConnectionStateService, EventService and the Android
	 * Context before this method can run. The middle two resolve through
	 * providesConnetionStateService and providesEventService in this module.
	 */
	@Provides
	@Singleton
	public CoreService providesCoreService(final ServiceWrapper serviceWrapper,
										   final ConnectionStateService connectionStateService,
										   final EventService eventService,
										   final Context context) {
		return createCoreService(serviceWrapper, connectionStateService, eventService, context);
	}

    /**
     * Forwards to createBonusService, which is the override point for this binding.
     */
    @Provides
    @Singleton
    public BonusService providesBonusService(final ServiceWrapper serviceWrapper) {
        return createBonusService(serviceWrapper);
    }


	/**
	 * An override must not return null. The factory calling providers rejects null with a
	 * NullPointerException.
	 */
	protected CustomerService createCustomerService(final ServiceWrapper serviceWrapper) {
		return new CustomerService(serviceWrapper);
	}

	/**
	 * Default AboService construction; the argument order matches the provide method.
	 */
	protected AboService createAboService(final ServiceWrapper serviceWrapper, final AbonnementRepository abonnementRepository) {
		return new AboService(serviceWrapper, abonnementRepository);
	}


	/**
	 * Passes the four collaborators to StationService in the order they arrived.
	 */
	protected StationService createStationService(final TravelLocationHandler travelLocationHandler,
												  final DatabaseLoadHelper databaseLoadHelper,
												  final SchedulerWrapper schedulerWrapper,
												  final Retrofit retrofit) {
		return new StationService(travelLocationHandler, databaseLoadHelper, schedulerWrapper, retrofit);
	}

	protected MasterDataService createMasterDataService(final MasterDataStatusRepository masterDataStatusRepository,
														final VerbundRepository verbundRepository,
														final TrackRepository trackRepository,
														final SchedulerWrapper schedulerWrapper,
														Retrofit retrofit) {
		// A fresh PreloadHelper is made on every call, so no other service holds it. Under the
		// @Singleton provider this method runs once per component.
		return new MasterDataService(masterDataStatusRepository,
				verbundRepository,
				trackRepository,
				schedulerWrapper,
				new PreloadHelper(),
				retrofit);
	}

	protected TrackService createTrackService(final ServiceWrapper serviceWrapper){
		// One DisplayDelegate is created per TrackService. An overriding subclass decides what
		// delegate, if any, the service gets.
		DisplayDelegate displayDelegate = new DisplayDelegate();
		return new TrackService(serviceWrapper, displayDelegate);
	}

	protected TrackingPointService createTrackingPointService(final ServiceWrapper serviceWrapper,
															  final TrackRepository trackRepository,
															  final SDKConfiguration sdkConfiguration) {
		// Default TrackingPointService construction from the three injected collaborators.
		return new TrackingPointService(serviceWrapper, trackRepository, sdkConfiguration);
	}


	protected ConnectionStateService createConnectionStateService(ServiceWrapper serviceWrapper) {
		// Default ConnectionStateService construction. Its result also feeds CoreService through
		// the scoped binding.
		return new ConnectionStateService(serviceWrapper);
	}

	protected EventReportingService createEventDetectionService(ServiceWrapper serviceWrapper,
																TrackRepository trackRepository) {
		// Builds the EventReportingService that providesEventDetectionService returns.
		return new EventReportingService(serviceWrapper, trackRepository);
	}


	protected CoreService createCoreService(final ServiceWrapper serviceWrapper,
											final ConnectionStateService connectionStateService,
											final EventService eventService, Context context) {
		// Context is the fourth constructor argument, after the two module-provided services.
		return new CoreService(serviceWrapper, connectionStateService,eventService, context);
	}


    protected CheckoutReminderService createCheckoutReminderService(CheckoutReminderHandler checkoutReminderHandler, DatabaseLoadHelper databaseLoadHelper) {
        // Default CheckoutReminderService construction from the handler and DatabaseLoadHelper.
        return new CheckoutReminderService(checkoutReminderHandler, databaseLoadHelper);

    }

    protected BonusService createBonusService(final ServiceWrapper serviceWrapper) {
        // Default BonusService construction; only a ServiceWrapper is needed.
        return new BonusService(serviceWrapper);
    }
}
