/*
 * Builds and holds the SDK's dependency graph: initialize wires the five builder modules into
 * providers and member injectors, and each inject method hands its target to the matching
 * injector. Data runs from the Context into the open helper and its repositories, from
 * OkHttpClient and Gson into Retrofit, and from Retrofit, the scheduler, EventCreator and the user
 * credentials into ServiceWrapper, which most remote services take. Bindings wrapped in
 * DoubleCheck are created on their first get() and then shared by every consumer of that component
 * instance. initialize only connects providers; objects are created later, when an inject call or
 * another provider asks for them. Callers must obtain a Builder, set a LibraryModule and call
 * build() before any inject.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.component;

import android.content.Context;
import android.location.LocationManager;

import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.access.QuaberenAccessManager;
import ch.quaberen.mobile.android.sdk.access.QuaberenAccessManager_MembersInjector;
import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.api.header.NetworkHeaderInterceptor;
import ch.quaberen.mobile.android.sdk.api.header.NetworkHeaderInterceptor_MembersInjector;
import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.bonus.service.BonusService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence.GeofenceTransitionsIntentService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence.GeofenceTransitionsIntentService_MembersInjector;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion.MotionService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion.MotionService_MembersInjector;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout.TimeCheckoutReceiver;
import ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.timeout.TimeCheckoutReceiver_MembersInjector;
import ch.quaberen.mobile.android.sdk.checkoutreminder.service.CheckoutReminderService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.BaseReminder;
import ch.quaberen.mobile.android.sdk.checkoutreminder.structure.BaseReminder_MembersInjector;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.connection.network.CaptivePortalChecker;
import ch.quaberen.mobile.android.sdk.connection.network.NetworkChangeReceiver;
import ch.quaberen.mobile.android.sdk.connection.network.NetworkChangeReceiver_MembersInjector;
import ch.quaberen.mobile.android.sdk.connection.network.OfflineCheckerService;
import ch.quaberen.mobile.android.sdk.connection.network.OfflineCheckerService_MembersInjector;
import ch.quaberen.mobile.android.sdk.core.CoreService;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator_Factory;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderAlarm;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderAlarm_Factory;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderReceiver;
import ch.quaberen.mobile.android.sdk.gps.event.sender.EventSenderReceiver_MembersInjector;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.gps.location.evaluator.LocationEvaluator;
import ch.quaberen.mobile.android.sdk.gps.location.handler.TravelLocationHandler;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationReceiverService;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationReceiverService_MembersInjector;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService;
import ch.quaberen.mobile.android.sdk.gps.location.service.LocationService_MembersInjector;
import ch.quaberen.mobile.android.sdk.gps.location.service.RestartLocationServiceReceiver;
import ch.quaberen.mobile.android.sdk.gps.location.service.RestartLocationServiceReceiver_MembersInjector;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil_MembersInjector;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.gps.profiles.CheckinCheckoutLocationProfile;
import ch.quaberen.mobile.android.sdk.gps.receiver.GpsReceiver;
import ch.quaberen.mobile.android.sdk.gps.receiver.GpsReceiver_MembersInjector;
import ch.quaberen.mobile.android.sdk.masterdata.service.MasterDataService;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService_MembersInjector;
import ch.quaberen.mobile.android.sdk.station.service.StationService;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper_MembersInjector;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.PreloadHelper_MembersInjector;
import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.base.BaseRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.base.BaseRepository_MembersInjector;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbTrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.DbTrackRepository_MembersInjector;
import ch.quaberen.mobile.android.sdk.storage.repository.database.EventRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MasterDataStatusRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MockLocationRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.TravelDayRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.VerbundRepository;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;
import ch.quaberen.mobile.android.sdk.track.service.TrackService_MembersInjector;
import ch.quaberen.mobile.android.sdk.travelday.service.TravelDayService;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;
import ch.quaberen.mobile.android.sdk.utils.PerformanceEventData;
import ch.quaberen.mobile.android.sdk.utils.RepositoryMigration;
import ch.quaberen.mobile.android.sdk.utils.RepositoryMigration_MembersInjector;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.DatabaseModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.DatabaseModule_ProvidesDatabaseLoadHelperFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.DatabaseModule_ProvidesQuaberenOpenHelperFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvideContextFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvideGsonFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvideOkHttpClientFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvideRetrofitFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesCaptivePortalCheckerFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesEnvironmentInfoFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesFirebaseJobDispatcherFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesLocationManagerFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesMockLocationUtilFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesOfflineCheckerJobFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesSDKConfigurationFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesSchedulerWrapperFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LibraryModule_ProvidesServiceWrapperFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvideCheckoutReminderHandlerFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesBackgroundLocationProfileFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesCheckinCheckoutLocationProfileFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesLocationEvaluatorFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesLocationProviderFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesMotionDetectionEventFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.LocationModule_ProvidesTravelLocationHandlerFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesAbonnementRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesAutoCheckOutRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesChannelRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesCheckoutReminderStateRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesCheckoutRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesEventRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesMockLocationRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesStationStatusRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesTrackRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesTravelDayRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesUserCredentialsRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.RepositoryModule_ProvidesVerbundRepositoryFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvideAboServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvideCustomerServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvideTrackServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvideTrackingPointServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesBonusServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesCheckoutReminderServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesConnetionStateServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesCoreServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesEventDetectionServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesEventServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesMasterDataServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesStationServiceFactory;
import ch.quaberen.mobile.android.sdk.utils.dagger.module.ServiceModule_ProvidesTravelDayServiceFactory;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Every cached binding lives in one component instance, so two components built from builders
 * share no repository, open helper or HTTP client, even though both come from the same module
 * classes.
 */
public final class DaggerLibraryComponent implements LibraryComponent {
  /**
   * Provider fields supply bindings that other providers and injectors pull from; MembersInjector
   * fields set dependencies on objects created elsewhere. In this class each field is assigned
   * only once, in initialize, and never reassigned.
   */
  private Provider<UserCredentialsRepository> providesUserCredentialsRepositoryProvider;

  private Provider<Context> provideContextProvider;

  private MembersInjector<NetworkHeaderInterceptor> networkHeaderInterceptorMembersInjector;

  private Provider<Gson> provideGsonProvider;

  private MembersInjector<BaseRepository> baseRepositoryMembersInjector;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<SchedulerWrapper> providesSchedulerWrapperProvider;

  private Provider<SDKQuaberenOpenhelper> providesQuaberenOpenHelperProvider;

  private Provider<EventRepository> providesEventRepositoryProvider;

  private Provider<TrackRepository> providesTrackRepositoryProvider;

  private Provider<EnvironmentInfo> providesEnvironmentInfoProvider;

  private Provider<EventCreator> eventCreatorProvider;

  private Provider<ServiceWrapper> providesServiceWrapperProvider;

  private Provider<CustomerService> provideCustomerServiceProvider;

  private Provider<TrackService> provideTrackServiceProvider;

  private MembersInjector<QuaberenAccessManager> quaberenAccessManagerMembersInjector;

  private Provider<ChannelRepository> providesChannelRepositoryProvider;

  private MembersInjector<CustomerService> customerServiceMembersInjector;

  private Provider<DatabaseLoadHelper> providesDatabaseLoadHelperProvider;

  private MembersInjector<PreloadHelper> preloadHelperMembersInjector;

  private MembersInjector<DatabaseLoadHelper> databaseLoadHelperMembersInjector;

  private Provider<MockLocationUtil> providesMockLocationUtilProvider;

  private Provider<LocationProvider> providesLocationProvider;

  private Provider<CheckinCheckoutLocationProfile>
      providesCheckinCheckoutLocationProfileProvider;

  private Provider<LocationEvaluator> providesLocationEvaluatorProvider;

  private Provider<TravelLocationHandler> providesTravelLocationHandlerProvider;

  private Provider<StationService> providesStationServiceProvider;

  private Provider<TravelDayRepository> providesTravelDayRepositoryProvider;

  private Provider<TravelDayService> providesTravelDayServiceProvider;

  private Provider<CheckoutReminderStateRepository>
      providesCheckoutReminderStateRepositoryProvider;

  private Provider<CheckoutRepository> providesCheckoutRepositoryProvider;

  private Provider<CheckoutReminderHandler> provideCheckoutReminderHandlerProvider;

  private Provider<AbonnementRepository> providesAbonnementRepositoryProvider;

  private Provider<AboService> provideAboServiceProvider;

  private Provider<EventReportingService> providesEventDetectionServiceProvider;

  private Provider<ConnectionStateService> providesConnetionStateServiceProvider;

  private Provider<EventService> providesEventServiceProvider;

  private Provider<CoreService> providesCoreServiceProvider;

  private Provider<MasterDataStatusRepository>
      providesStationStatusRepositoryProvider;

  private Provider<VerbundRepository> providesVerbundRepositoryProvider;

  private Provider<MasterDataService> providesMasterDataServiceProvider;

  private Provider<CheckoutReminderService> providesCheckoutReminderServiceProvider;

  private Provider<BonusService> providesBonusServiceProvider;

  private Provider<LocationManager> providesLocationManagerProvider;

  private MembersInjector<GpsReceiver> gpsReceiverMembersInjector;

  private Provider<SDKConfiguration> providesSDKConfigurationProvider;

  private Provider<FirebaseJobDispatcher> providesFirebaseJobDispatcherProvider;

  private Provider<Job> providesOfflineCheckerJobProvider;

  private Provider<BackgroundLocationProfile> providesBackgroundLocationProfileProvider;

  private MembersInjector<LocationService> locationServiceMembersInjector;

  private Provider<CaptivePortalChecker> providesCaptivePortalCheckerProvider;

  private MembersInjector<NetworkChangeReceiver>
      networkChangeReceiverMembersInjector;

  private Provider<EventSenderAlarm> eventSenderAlarmProvider;

  private MembersInjector<EventSenderReceiver> eventSenderReceiverMembersInjector;

  private Provider<TrackingPointService> provideTrackingPointServiceProvider;

  private Provider<AutoCheckoutRepository> providesAutoCheckOutRepositoryProvider;

  private MembersInjector<TrackService> trackServiceMembersInjector;

  private MembersInjector<DbTrackRepository> dbTrackRepositoryMembersInjector;

  private MembersInjector<BaseReminder> baseReminderMembersInjector;

  private MembersInjector<TimeCheckoutReceiver> timeCheckoutReceiverMembersInjector;

  private Provider<PublishSubject<Object>> providesMotionDetectionEventProvider;

  private MembersInjector<GeofenceTransitionsIntentService>
      geofenceTransitionsIntentServiceMembersInjector;

  private MembersInjector<MotionService> motionServiceMembersInjector;

  private MembersInjector<RepositoryMigration> repositoryMigrationMembersInjector;

  private MembersInjector<LocationReceiverService> locationReceiverServiceMembersInjector;

  private MembersInjector<OfflineCheckerService> offlineCheckerServiceMembersInjector;

  private Provider<MockLocationRepository> providesMockLocationRepositoryProvider;

  private MembersInjector<MockLocationUtil> mockLocationUtilMembersInjector;

  private MembersInjector<RestartLocationServiceReceiver>
      restartLocationServiceReceiverMembersInjector;

  /**
   * Private, so Builder.build is the only way to create a component, and the builder's modules
   * must already be settled when initialize reads them.
   */
  private DaggerLibraryComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Each call returns a fresh Builder with no modules set; libraryModule must be supplied before
   * build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each field passed to a create call must already be assigned higher up,
   * since a field read before its assignment is still null and that null is what the factory or
   * injector would keep. A new binding goes below everything it depends on and above everything
   * that takes it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // One UserCredentialsRepository is shared by NetworkHeaderInterceptor, ServiceWrapper,
    // QuaberenAccessManager and CustomerService. Credentials set through any of them are visible to
    // the rest.
    this.providesUserCredentialsRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesUserCredentialsRepositoryFactory.create(
                builder.repositoryModule));

    // Not wrapped in DoubleCheck, so this class caches nothing for it; every get(), by any of the
    // many providers and injectors that take a Context, goes back to LibraryModule's factory, and
    // whether that yields the same Context is up to the module.
    this.provideContextProvider =
        LibraryModule_ProvideContextFactory.create(builder.libraryModule);

    // Takes the same cached credentials provider that ServiceWrapper and QuaberenAccessManager
    // receive, together with the Context provider, so the header interceptor reads the credentials
    // the rest of the SDK writes.
    this.networkHeaderInterceptorMembersInjector =
        NetworkHeaderInterceptor_MembersInjector.create(
            providesUserCredentialsRepositoryProvider, provideContextProvider);

    // One Gson per component, used by Retrofit, BaseRepository, TrackRepository and
    // TravelDayRepository, so JSON settings agree between network payloads and what the
    // repositories store.
    this.provideGsonProvider =
        DoubleCheck.provider(LibraryModule_ProvideGsonFactory.create(builder.libraryModule));

    // Only inject(BaseRepository) applies this injector; a subclass reaches it only when the
    // argument's static type picks that overload, as with DbTrackRepository, which has its own
    // overload and injector.
    this.baseRepositoryMembersInjector =
        BaseRepository_MembersInjector.create(provideGsonProvider, provideContextProvider);

    // Built from LibraryModule alone and cached, so there is a single client; its only consumer
    // here is the Retrofit provider below.
    this.provideOkHttpClientProvider =
        DoubleCheck.provider(
            LibraryModule_ProvideOkHttpClientFactory.create(builder.libraryModule));

    // Retrofit is cached and takes the cached client and Gson; ServiceWrapper, StationService and
    // MasterDataService therefore all talk through one Retrofit, one client and one Gson.
    // StationService and MasterDataService take it directly rather than through ServiceWrapper.
    this.provideRetrofitProvider =
        DoubleCheck.provider(
            LibraryModule_ProvideRetrofitFactory.create(
                builder.libraryModule, provideOkHttpClientProvider, provideGsonProvider));

    // One SchedulerWrapper is shared by ServiceWrapper, StationService, MasterDataService and
    // LocationReceiverService, so they all observe and subscribe on the schedulers it holds.
    this.providesSchedulerWrapperProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesSchedulerWrapperFactory.create(builder.libraryModule));

    // The single open helper for this component; EventRepository, TrackRepository and
    // CheckoutRepository get it, and so do PreloadHelper and DatabaseLoadHelper through their
    // injectors, so every database path goes through one helper.
    this.providesQuaberenOpenHelperProvider =
        DoubleCheck.provider(
            DatabaseModule_ProvidesQuaberenOpenHelperFactory.create(
                builder.databaseModule, provideContextProvider));

    // Feeds EventCreator and EventService, so events written by one are read back by the other
    // from the same repository instance.
    this.providesEventRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesEventRepositoryFactory.create(
                builder.repositoryModule, providesQuaberenOpenHelperProvider));

    // The most widely shared binding: EventCreator, the EventReportingService, MasterDataService
    // and TrackingPointService providers and nine member injectors all receive this one cached
    // instance.
    this.providesTrackRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesTrackRepositoryFactory.create(
                builder.repositoryModule, providesQuaberenOpenHelperProvider, provideGsonProvider));

    // Cached; LocationProvider, EventCreator, LocationService and LocationReceiverService all read
    // the same EnvironmentInfo built from the Context.
    this.providesEnvironmentInfoProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesEnvironmentInfoFactory.create(
                builder.libraryModule, provideContextProvider));

    // Unscoped: nothing here caches it, so every get() goes back to EventCreator_Factory.
    // ServiceWrapper holds whatever one it got; GpsReceiver, LocationService and
    // OfflineCheckerService draw through their injectors. Because its three inputs are cached, any
    // EventCreator shares the same event repository, track repository and environment info.
    this.eventCreatorProvider =
        EventCreator_Factory.create(
            providesEventRepositoryProvider,
            providesTrackRepositoryProvider,
            providesEnvironmentInfoProvider);

    // Its first get() also pulls Retrofit, and with it the client and Gson, plus an EventCreator
    // and the credentials repository. Ten service providers below take this cached instance, so
    // they share one wrapper.
    this.providesServiceWrapperProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesServiceWrapperFactory.create(
                builder.libraryModule,
                provideRetrofitProvider,
                providesSchedulerWrapperProvider,
                eventCreatorProvider,
                providesUserCredentialsRepositoryProvider));

    // The CustomerService from this provider is made by ServiceModule from ServiceWrapper only;
    // nothing in this class runs customerServiceMembersInjector on it, which happens only when
    // someone passes an instance to inject(CustomerService).
    this.provideCustomerServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvideCustomerServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider));

    // As with CustomerService, this provided TrackService never passes through
    // trackServiceMembersInjector here; QuaberenAccessManager receives this instance, and the
    // eight injected dependencies reach an instance only through inject(TrackService).
    this.provideTrackServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvideTrackServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider));

    // Shared by QuaberenAccessManager and the CustomerService injector, so both see the same
    // channel data.
    this.providesChannelRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesChannelRepositoryFactory.create(builder.repositoryModule));

    // DatabaseModule builds this with no inputs, and the open helper is set only by
    // databaseLoadHelperMembersInjector; nothing in this class applies that injector to this
    // cached instance, which LocationProvider, StationService, CheckoutReminderService,
    // TrackService and DbTrackRepository all take.
    this.providesDatabaseLoadHelperProvider =
        DoubleCheck.provider(
            DatabaseModule_ProvidesDatabaseLoadHelperFactory.create(builder.databaseModule));

    // The cached MockLocationUtil handed to LocationProvider, LocationService and
    // LocationReceiverService. It is made from LibraryModule alone; this class never runs
    // mockLocationUtilMembersInjector on it, so its MockLocationRepository is set only if some
    // code calls inject(MockLocationUtil) on it.
    this.providesMockLocationUtilProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesMockLocationUtilFactory.create(builder.libraryModule));

    // Takes four inputs, among them the cached DatabaseLoadHelper and MockLocationUtil, so its
    // first get() creates those too if no one has yet.
    this.providesLocationProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesLocationProviderFactory.create(
                builder.locationModule,
                provideContextProvider,
                providesEnvironmentInfoProvider,
                providesDatabaseLoadHelperProvider,
                providesMockLocationUtilProvider));

    // The check-in/check-out profile goes only to the evaluator, while the background profile
    // further down goes to LocationService and LocationReceiverService.
    this.providesCheckinCheckoutLocationProfileProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesCheckinCheckoutLocationProfileFactory.create(
                builder.locationModule));

    // Chain: LocationProvider and the check-in/check-out profile feed LocationEvaluator, which
    // feeds TravelLocationHandler, which StationService and TrackService take; asking for either
    // service builds the whole chain once.
    this.providesLocationEvaluatorProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesLocationEvaluatorFactory.create(
                builder.locationModule,
                providesLocationProvider,
                providesCheckinCheckoutLocationProfileProvider));

    this.providesTravelLocationHandlerProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesTravelLocationHandlerFactory.create(
                builder.locationModule, providesLocationEvaluatorProvider));

    // Uses Retrofit and the scheduler directly, not ServiceWrapper, so its calls skip whatever
    // that wrapper adds, such as the credentials and EventCreator it receives.
    this.providesStationServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesStationServiceFactory.create(
                builder.serviceModule,
                providesTravelLocationHandlerProvider,
                providesDatabaseLoadHelperProvider,
                providesSchedulerWrapperProvider,
                provideRetrofitProvider));

    // Built from Gson and Context, in that order, matching the factory's parameters;
    // TravelDayService is its only consumer shown.
    this.providesTravelDayRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesTravelDayRepositoryFactory.create(
                builder.repositoryModule, provideGsonProvider, provideContextProvider));

    this.providesTravelDayServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesTravelDayServiceFactory.create(
                builder.serviceModule,
                providesServiceWrapperProvider,
                providesTravelDayRepositoryProvider));

    // Shared by CheckoutReminderHandler and the GeofenceTransitionsIntentService injector, so
    // reminder state written by one is read by the other from the same repository.
    this.providesCheckoutReminderStateRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesCheckoutReminderStateRepositoryFactory.create(
                builder.repositoryModule));

    // Uses the same open helper as the event and track repositories; the handler below and the
    // geofence injector both take this cached instance.
    this.providesCheckoutRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesCheckoutRepositoryFactory.create(
                builder.repositoryModule, providesQuaberenOpenHelperProvider));

    // The same CheckoutReminderHandler reaches QuaberenAccessManager, CheckoutReminderService,
    // TrackService and LocationReceiverService. Reminder state held in it is common to all four.
    this.provideCheckoutReminderHandlerProvider =
        DoubleCheck.provider(
            LocationModule_ProvideCheckoutReminderHandlerFactory.create(
                builder.locationModule,
                providesCheckoutReminderStateRepositoryProvider,
                providesCheckoutRepositoryProvider));

    // One AbonnementRepository is shared by AboService and RepositoryMigration, so a migration run
    // through inject(RepositoryMigration) acts on the data AboService reads.
    this.providesAbonnementRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesAbonnementRepositoryFactory.create(builder.repositoryModule));

    this.provideAboServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvideAboServiceFactory.create(
                builder.serviceModule,
                providesServiceWrapperProvider,
                providesAbonnementRepositoryProvider));

    // Declared as EventReportingService despite the field's name; this is the instance
    // QuaberenAccessManager receives, whereas inject(EventReportingService) sets nothing on its
    // target.
    this.providesEventDetectionServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesEventDetectionServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider, providesTrackRepositoryProvider));

    // The same ConnectionStateService goes to CoreService, CaptivePortalChecker and
    // NetworkChangeReceiver, so connection state reported by the receiver or the checker is what
    // CoreService sees.
    this.providesConnetionStateServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesConnetionStateServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider));

    // Shared by CoreService and EventSenderReceiver; both send through ServiceWrapper using the
    // same EventRepository.
    this.providesEventServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesEventServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider, providesEventRepositoryProvider));

    // Needs the wrapper, connection state, event service and Context, so its first get() can
    // create all of them and everything behind ServiceWrapper.
    this.providesCoreServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesCoreServiceFactory.create(
                builder.serviceModule,
                providesServiceWrapperProvider,
                providesConnetionStateServiceProvider,
                providesEventServiceProvider,
                provideContextProvider));

    // The factory's name says StationStatus but it yields a MasterDataStatusRepository;
    // MasterDataService is its only consumer here.
    this.providesStationStatusRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesStationStatusRepositoryFactory.create(builder.repositoryModule));

    this.providesVerbundRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesVerbundRepositoryFactory.create(builder.repositoryModule));

    // Like StationService it takes Retrofit and the scheduler directly instead of ServiceWrapper,
    // and also reads the shared TrackRepository.
    this.providesMasterDataServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesMasterDataServiceFactory.create(
                builder.serviceModule,
                providesStationStatusRepositoryProvider,
                providesVerbundRepositoryProvider,
                providesTrackRepositoryProvider,
                providesSchedulerWrapperProvider,
                provideRetrofitProvider));

    // Reaches the same CheckoutReminderHandler as QuaberenAccessManager, TrackService and
    // LocationReceiverService, plus the shared DatabaseLoadHelper.
    this.providesCheckoutReminderServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesCheckoutReminderServiceFactory.create(
                builder.serviceModule,
                provideCheckoutReminderHandlerProvider,
                providesDatabaseLoadHelperProvider));

    // Takes only ServiceWrapper; QuaberenAccessManager is its only consumer here.
    this.providesBonusServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvidesBonusServiceFactory.create(
                builder.serviceModule, providesServiceWrapperProvider));

    // Takes thirteen providers, and none of them is called here. Each injectMembers on a
    // QuaberenAccessManager resolves them all, building any scoped binding not yet created. The
    // first injection of this type can therefore construct most of the graph, including the HTTP
    // stack and the open helper.
    this.quaberenAccessManagerMembersInjector =
        QuaberenAccessManager_MembersInjector.create(
            provideCustomerServiceProvider,
            provideTrackServiceProvider,
            providesChannelRepositoryProvider,
            providesStationServiceProvider,
            providesTravelDayServiceProvider,
            provideCheckoutReminderHandlerProvider,
            provideAboServiceProvider,
            providesEventDetectionServiceProvider,
            providesCoreServiceProvider,
            providesMasterDataServiceProvider,
            providesCheckoutReminderServiceProvider,
            providesBonusServiceProvider,
            providesUserCredentialsRepositoryProvider);

    // Sets credentials and channel data on a CustomerService passed in; the same two cached
    // repositories go to QuaberenAccessManager and, for credentials, to ServiceWrapper and the
    // header interceptor.
    this.customerServiceMembersInjector =
        CustomerService_MembersInjector.create(
            providesUserCredentialsRepositoryProvider, providesChannelRepositoryProvider);

    // Both helper injectors draw the one cached open helper, so preloading and loading go through
    // the same database connection owner.
    this.preloadHelperMembersInjector =
        PreloadHelper_MembersInjector.create(providesQuaberenOpenHelperProvider);

    this.databaseLoadHelperMembersInjector =
        DatabaseLoadHelper_MembersInjector.create(providesQuaberenOpenHelperProvider);

    // Cached LocationManager from the Context; only GpsReceiver takes it.
    this.providesLocationManagerProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesLocationManagerFactory.create(
                builder.libraryModule, provideContextProvider));

    // Each injection asks the unscoped EventCreator provider again, while the LocationManager
    // comes from the cache.
    this.gpsReceiverMembersInjector =
        GpsReceiver_MembersInjector.create(eventCreatorProvider, providesLocationManagerProvider);

    // One SDKConfiguration is shared by LocationService and TrackingPointService.
    this.providesSDKConfigurationProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesSDKConfigurationFactory.create(builder.libraryModule));

    // One dispatcher per component; the offline checker Job below is built from it, and
    // LocationService takes both, so the job and the dispatcher it receives belong together.
    this.providesFirebaseJobDispatcherProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesFirebaseJobDispatcherFactory.create(
                builder.libraryModule, provideContextProvider));

    this.providesOfflineCheckerJobProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesOfflineCheckerJobFactory.create(
                builder.libraryModule, providesFirebaseJobDispatcherProvider));

    // The background profile goes to LocationService and LocationReceiverService, both getting the
    // same cached instance.
    this.providesBackgroundLocationProfileProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesBackgroundLocationProfileFactory.create(builder.locationModule));

    // Nine providers, resolved on each injectMembers call; the first LocationService injection can
    // create the track repository, open helper, dispatcher, job and MockLocationUtil if nothing
    // else has.
    this.locationServiceMembersInjector =
        LocationService_MembersInjector.create(
            providesTrackRepositoryProvider,
            provideContextProvider,
            providesEnvironmentInfoProvider,
            eventCreatorProvider,
            providesSDKConfigurationProvider,
            providesOfflineCheckerJobProvider,
            providesFirebaseJobDispatcherProvider,
            providesMockLocationUtilProvider,
            providesBackgroundLocationProfileProvider);

    // Takes the shared ConnectionStateService, so results it produces land in the same state
    // object NetworkChangeReceiver and CoreService use.
    this.providesCaptivePortalCheckerProvider =
        DoubleCheck.provider(
            LibraryModule_ProvidesCaptivePortalCheckerFactory.create(
                builder.libraryModule, providesConnetionStateServiceProvider));

    this.networkChangeReceiverMembersInjector =
        NetworkChangeReceiver_MembersInjector.create(
            providesConnetionStateServiceProvider, providesCaptivePortalCheckerProvider);

    // Unscoped like EventCreator: EventSenderReceiver and TrackService each ask this factory again
    // on every injection instead of sharing one cached alarm.
    this.eventSenderAlarmProvider = EventSenderAlarm_Factory.create(provideContextProvider);

    // Pairs the shared EventService with an EventSenderAlarm and the track repository for each
    // receiver instance injected.
    this.eventSenderReceiverMembersInjector =
        EventSenderReceiver_MembersInjector.create(
            providesEventServiceProvider, eventSenderAlarmProvider, providesTrackRepositoryProvider);

    // Cached; TrackService and LocationReceiverService injectors both receive this instance, which
    // combines ServiceWrapper, the track repository and SDKConfiguration.
    this.provideTrackingPointServiceProvider =
        DoubleCheck.provider(
            ServiceModule_ProvideTrackingPointServiceFactory.create(
                builder.serviceModule,
                providesServiceWrapperProvider,
                providesTrackRepositoryProvider,
                providesSDKConfigurationProvider));

    // Shared by the TrackService and LocationReceiverService injectors, so auto-checkout state set
    // through one is visible to the other.
    this.providesAutoCheckOutRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesAutoCheckOutRepositoryFactory.create(builder.repositoryModule));

    // Eight dependencies, including the shared CheckoutReminderHandler and TravelLocationHandler;
    // applied only by inject(TrackService), never to the instance from
    // provideTrackServiceProvider.
    this.trackServiceMembersInjector =
        TrackService_MembersInjector.create(
            providesDatabaseLoadHelperProvider,
            provideTrackingPointServiceProvider,
            providesTravelLocationHandlerProvider,
            provideContextProvider,
            eventSenderAlarmProvider,
            providesTrackRepositoryProvider,
            providesAutoCheckOutRepositoryProvider,
            provideCheckoutReminderHandlerProvider);

    // Gives DbTrackRepository the cached DatabaseLoadHelper, the same one that may still lack its
    // open helper if no one called inject(DatabaseLoadHelper) on it.
    this.dbTrackRepositoryMembersInjector =
        DbTrackRepository_MembersInjector.create(providesDatabaseLoadHelperProvider);

    // BaseReminder and TimeCheckoutReceiver injectors each take only the shared track repository.
    this.baseReminderMembersInjector =
        BaseReminder_MembersInjector.create(providesTrackRepositoryProvider);

    this.timeCheckoutReceiverMembersInjector =
        TimeCheckoutReceiver_MembersInjector.create(providesTrackRepositoryProvider);

    // One PublishSubject per component. MotionService and GeofenceTransitionsIntentService both
    // receive this instance, so an item one emits reaches whoever is subscribed through the other
    // at that moment; a PublishSubject does not replay earlier items to later subscribers.
    this.providesMotionDetectionEventProvider =
        DoubleCheck.provider(
            LocationModule_ProvidesMotionDetectionEventFactory.create(builder.locationModule));

    // Takes the reminder state and checkout repositories that CheckoutReminderHandler also holds,
    // plus the shared motion subject.
    this.geofenceTransitionsIntentServiceMembersInjector =
        GeofenceTransitionsIntentService_MembersInjector.create(
            providesTrackRepositoryProvider,
            providesCheckoutReminderStateRepositoryProvider,
            providesCheckoutRepositoryProvider,
            providesMotionDetectionEventProvider);

    this.motionServiceMembersInjector =
        MotionService_MembersInjector.create(providesMotionDetectionEventProvider);

    // Only the AbonnementRepository is set, the same one AboService reads.
    this.repositoryMigrationMembersInjector =
        RepositoryMigration_MembersInjector.create(providesAbonnementRepositoryProvider);

    // Nine dependencies matching LocationService's pattern, with TrackingPointService, the
    // scheduler, the reminder handler and the auto-checkout repository in place of the dispatcher
    // and job.
    this.locationReceiverServiceMembersInjector =
        LocationReceiverService_MembersInjector.create(
            provideContextProvider,
            provideTrackingPointServiceProvider,
            providesTrackRepositoryProvider,
            providesEnvironmentInfoProvider,
            providesSchedulerWrapperProvider,
            provideCheckoutReminderHandlerProvider,
            providesAutoCheckOutRepositoryProvider,
            providesMockLocationUtilProvider,
            providesBackgroundLocationProfileProvider);

    // Each injection asks for an EventCreator again and takes the shared track repository.
    this.offlineCheckerServiceMembersInjector =
        OfflineCheckerService_MembersInjector.create(
            eventCreatorProvider, providesTrackRepositoryProvider);

    // Only MockLocationUtil's injector takes this; the cached MockLocationUtil given to location
    // classes gets it only through inject(MockLocationUtil).
    this.providesMockLocationRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvidesMockLocationRepositoryFactory.create(builder.repositoryModule));

    this.mockLocationUtilMembersInjector =
        MockLocationUtil_MembersInjector.create(providesMockLocationRepositoryProvider);

    // Takes only the shared track repository, like BaseReminder and TimeCheckoutReceiver.
    this.restartLocationServiceReceiverMembersInjector =
        RestartLocationServiceReceiver_MembersInjector.create(providesTrackRepositoryProvider);
  }

  @Override
  public void inject(NetworkHeaderInterceptor networkHeaderInterceptor) {
    // Each inject call resolves the injector's providers again: cached bindings return the same
    // instances on every call, while unscoped ones such as EventCreator and EventSenderAlarm go
    // back to their factories.
    networkHeaderInterceptorMembersInjector.injectMembers(networkHeaderInterceptor);
  }

  /**
   * Sets nothing. Java picks the overload from the argument's static type, so any target held in a
   * Context-typed variable lands here and gets no fields, even if a more specific inject exists
   * for its runtime class.
   */
  @Override
  public void inject(Context context) {
    MembersInjectors.<Context>noOp().injectMembers(context);
  }

  @Override
  public void inject(BaseRepository target) {
    baseRepositoryMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(QuaberenAccessManager target) {
    // Repeat calls on one manager reassign its thirteen fields; all of them come from cached
    // providers, so a second call hands back the same instances.
    quaberenAccessManagerMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(CustomerService target) {
    customerServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(PreloadHelper target) {
    preloadHelperMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(DatabaseLoadHelper target) {
    databaseLoadHelperMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(GpsReceiver target) {
    gpsReceiverMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(LocationService target) {
    locationServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(NetworkChangeReceiver target) {
    networkChangeReceiverMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(EventSenderReceiver target) {
    eventSenderReceiverMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(TrackService target) {
    trackServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(DbTrackRepository target) {
    dbTrackRepositoryMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(BaseReminder target) {
    baseReminderMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(TimeCheckoutReceiver target) {
    timeCheckoutReceiverMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(GeofenceTransitionsIntentService target) {
    geofenceTransitionsIntentServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(MotionService target) {
    motionServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(RepositoryMigration target) {
    repositoryMigrationMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(LocationReceiverService target) {
    locationReceiverServiceMembersInjector.injectMembers(target);
  }

  /**
   * No-op like inject(Context): the open helper comes from providesQuaberenOpenHelperProvider, and
   * this call sets nothing on it.
   */
  @Override
  public void inject(SDKQuaberenOpenhelper target) {
    MembersInjectors.<SDKQuaberenOpenhelper>noOp().injectMembers(target);
  }

  @Override
  public void inject(OfflineCheckerService target) {
    offlineCheckerServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(PerformanceEventData target) {
    // Sets nothing on its target; nothing in this class builds or provides a PerformanceEventData.
    MembersInjectors.<PerformanceEventData>noOp().injectMembers(target);
  }

  @Override
  public void inject(EventReportingService target) {
    // Sets nothing; the EventReportingService that QuaberenAccessManager gets is made by
    // ServiceModule, not through this method.
    MembersInjectors.<EventReportingService>noOp().injectMembers(target);
  }

  @Override
  public void inject(MockLocationUtil target) {
    // The one place here that gives a MockLocationUtil its MockLocationRepository; call it on the
    // instance from the cached provider if that instance needs the repository.
    mockLocationUtilMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(RestartLocationServiceReceiver target) {
    restartLocationServiceReceiverMembersInjector.injectMembers(target);
  }

  /**
   * Collects the five modules before construction; four have defaults, LibraryModule has none.
   */
  public static final class Builder {
    private LibraryModule libraryModule;

    private DatabaseModule databaseModule;

    private RepositoryModule repositoryModule;

    private ServiceModule serviceModule;

    private LocationModule locationModule;

    private Builder() {}

    /**
     * Example: with only libraryModule set, the other four modules are filled with new instances;
     * with nothing set, it throws IllegalStateException naming LibraryModule. RepositoryModule is
     * defaulted before that check, so a failed build leaves it in the builder and a later build
     * reuses it.
     */
    public LibraryComponent build() {
      if (repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      if (libraryModule == null) {
        throw new IllegalStateException(LibraryModule.class.getCanonicalName() + " must be set");
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      if (locationModule == null) {
        this.locationModule = new LocationModule();
      }
      // Each build() returns a new component with its own cached bindings, but two components
      // built from one builder share its module instances.
      return new DaggerLibraryComponent(this);
    }

    /**
     * Null is rejected at once with a NullPointerException from checkNotNull, so build() never
     * sees a null module set through these methods; the other four setters behave the same.
     */
    public Builder libraryModule(LibraryModule libraryModule) {
      this.libraryModule = Preconditions.checkNotNull(libraryModule);
      return this;
    }

    public Builder databaseModule(DatabaseModule databaseModule) {
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }

    public Builder repositoryModule(RepositoryModule repositoryModule) {
      this.repositoryModule = Preconditions.checkNotNull(repositoryModule);
      return this;
    }

    public Builder serviceModule(ServiceModule serviceModule) {
      this.serviceModule = Preconditions.checkNotNull(serviceModule);
      return this;
    }

    public Builder locationModule(LocationModule locationModule) {
      this.locationModule = Preconditions.checkNotNull(locationModule);
      return this;
    }
  }
}
