/*
 * Fills the thirteen @Inject fields of QuaberenAccessManager from thirteen javax.inject providers.
 * The providers are stored at construction in a fixed parameter order. injectMembers asks each
 * provider for a value and writes it straight into the matching package-private field, which works
 * because both classes share this package. Each static inject method sets one field from a given
 * provider and can be used on its own. Nothing is cached here: every call asks the providers
 * again, so the providers decide whether the objects are shared.
 */
package ch.quaberen.mobile.android.sdk.access;

import ch.quaberen.mobile.android.sdk.abo.service.AboService;
import ch.quaberen.mobile.android.sdk.bonus.service.BonusService;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.service.CheckoutReminderService;
import ch.quaberen.mobile.android.sdk.core.CoreService;
import ch.quaberen.mobile.android.sdk.eventreporting.service.EventReportingService;
import ch.quaberen.mobile.android.sdk.masterdata.service.MasterDataService;
import ch.quaberen.mobile.android.sdk.registration.service.CustomerService;
import ch.quaberen.mobile.android.sdk.station.service.StationService;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.track.service.TrackService;
import ch.quaberen.mobile.android.sdk.travelday.service.TravelDayService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Implements the MembersInjector contract, so it can be used wherever a
 * MembersInjector<QuaberenAccessManager> is expected.
 */
public final class QuaberenAccessManager_MembersInjector implements MembersInjector<QuaberenAccessManager> {
  /**
   * Each manager field has one final provider, named after it; the provider reference is fixed at
   * construction, but each get() may return a new or shared object, as the provider decides.
   */
  private final Provider<CustomerService> customerServiceProvider;

  private final Provider<TrackService> trackServiceProvider;

  private final Provider<ChannelRepository> channelRepositoryProvider;

  private final Provider<StationService> stationServiceProvider;

  private final Provider<TravelDayService> travelDayServiceProvider;

  private final Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider;

  private final Provider<AboService> aboServiceProvider;

  private final Provider<EventReportingService> eventReportingServiceProvider;

  private final Provider<CoreService> coreServiceProvider;

  private final Provider<MasterDataService> masterDataServiceProvider;

  private final Provider<CheckoutReminderService> checkoutReminderServiceProvider;

  private final Provider<BonusService> bonusServiceProvider;

  private final Provider<UserCredentialsRepository> userCredentialsRepositoryProvider;

  /**
   * Every provider type differs, so passing two arguments in swapped order fails to compile. No
   * null check is made here, so a null provider fails only when injectMembers calls get() on it.
   */
  public QuaberenAccessManager_MembersInjector(
      Provider<CustomerService> customerServiceProvider,
      Provider<TrackService> trackServiceProvider,
      Provider<ChannelRepository> channelRepositoryProvider,
      Provider<StationService> stationServiceProvider,
      Provider<TravelDayService> travelDayServiceProvider,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<AboService> aboServiceProvider,
      Provider<EventReportingService> eventReportingServiceProvider,
      Provider<CoreService> coreServiceProvider,
      Provider<MasterDataService> masterDataServiceProvider,
      Provider<CheckoutReminderService> checkoutReminderServiceProvider,
      Provider<BonusService> bonusServiceProvider,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    // The constructor only stores references; no provider is called until injection.
    this.customerServiceProvider = customerServiceProvider;
    this.trackServiceProvider = trackServiceProvider;
    this.channelRepositoryProvider = channelRepositoryProvider;
    this.stationServiceProvider = stationServiceProvider;
    this.travelDayServiceProvider = travelDayServiceProvider;
    this.checkoutReminderHandlerProvider = checkoutReminderHandlerProvider;
    this.aboServiceProvider = aboServiceProvider;
    this.eventReportingServiceProvider = eventReportingServiceProvider;
    this.coreServiceProvider = coreServiceProvider;
    this.masterDataServiceProvider = masterDataServiceProvider;
    this.checkoutReminderServiceProvider = checkoutReminderServiceProvider;
    this.bonusServiceProvider = bonusServiceProvider;
    this.userCredentialsRepositoryProvider = userCredentialsRepositoryProvider;
  }

  /**
   * This static factory passes the same arguments in the same order to the constructor and returns
   * the result as the interface type.
   */
  public static MembersInjector<QuaberenAccessManager> create(
      Provider<CustomerService> customerServiceProvider,
      Provider<TrackService> trackServiceProvider,
      Provider<ChannelRepository> channelRepositoryProvider,
      Provider<StationService> stationServiceProvider,
      Provider<TravelDayService> travelDayServiceProvider,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<AboService> aboServiceProvider,
      Provider<EventReportingService> eventReportingServiceProvider,
      Provider<CoreService> coreServiceProvider,
      Provider<MasterDataService> masterDataServiceProvider,
      Provider<CheckoutReminderService> checkoutReminderServiceProvider,
      Provider<BonusService> bonusServiceProvider,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    return new QuaberenAccessManager_MembersInjector(customerServiceProvider, trackServiceProvider, channelRepositoryProvider, stationServiceProvider, travelDayServiceProvider, checkoutReminderHandlerProvider, aboServiceProvider, eventReportingServiceProvider, coreServiceProvider, masterDataServiceProvider, checkoutReminderServiceProvider, bonusServiceProvider, userCredentialsRepositoryProvider);
  }

  /**
   * Writes all thirteen fields in declaration order. If a provider throws partway through, the
   * fields already assigned keep their new values and the rest keep their old ones.
   */
  @Override
  public void injectMembers(QuaberenAccessManager instance) {
    // Without this check, the first field write would still throw a NullPointerException, but only
    // after customerServiceProvider.get() had already run.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.customerService = customerServiceProvider.get();
    instance.trackService = trackServiceProvider.get();
    instance.channelRepository = channelRepositoryProvider.get();
    instance.stationService = stationServiceProvider.get();
    instance.travelDayService = travelDayServiceProvider.get();
    instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
    instance.aboService = aboServiceProvider.get();
    instance.eventReportingService = eventReportingServiceProvider.get();
    instance.coreService = coreServiceProvider.get();
    instance.masterDataService = masterDataServiceProvider.get();
    instance.checkoutReminderService = checkoutReminderServiceProvider.get();
    instance.bonusService = bonusServiceProvider.get();
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
  }

  /**
   * Sets only the customer service field and leaves the other twelve alone. It has no null check,
   * so with a null instance the provider is still called before the NullPointerException on the
   * field write.
   */
  public static void injectCustomerService(QuaberenAccessManager instance,
      Provider<CustomerService> customerServiceProvider) {
    instance.customerService = customerServiceProvider.get();
  }

  public static void injectTrackService(QuaberenAccessManager instance,
      Provider<TrackService> trackServiceProvider) {
    instance.trackService = trackServiceProvider.get();
  }

  /**
   * Replacing the channel repository after construction does not rerun setChannelId; the id was
   * written only to the repository injected at construction.
   */
  public static void injectChannelRepository(QuaberenAccessManager instance,
      Provider<ChannelRepository> channelRepositoryProvider) {
    instance.channelRepository = channelRepositoryProvider.get();
  }

  public static void injectStationService(QuaberenAccessManager instance,
      Provider<StationService> stationServiceProvider) {
    instance.stationService = stationServiceProvider.get();
  }

  public static void injectTravelDayService(QuaberenAccessManager instance,
      Provider<TravelDayService> travelDayServiceProvider) {
    instance.travelDayService = travelDayServiceProvider.get();
  }

  /**
   * A handler set here holds neither of the two reminders the manager constructor added to the
   * earlier handler, unless the provider returns that same object.
   */
  public static void injectCheckoutReminderHandler(QuaberenAccessManager instance,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider) {
    instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
  }

  public static void injectAboService(QuaberenAccessManager instance,
      Provider<AboService> aboServiceProvider) {
    instance.aboService = aboServiceProvider.get();
  }

  public static void injectEventReportingService(QuaberenAccessManager instance,
      Provider<EventReportingService> eventReportingServiceProvider) {
    instance.eventReportingService = eventReportingServiceProvider.get();
  }

  public static void injectCoreService(QuaberenAccessManager instance,
      Provider<CoreService> coreServiceProvider) {
    instance.coreService = coreServiceProvider.get();
  }

  public static void injectMasterDataService(QuaberenAccessManager instance,
      Provider<MasterDataService> masterDataServiceProvider) {
    instance.masterDataService = masterDataServiceProvider.get();
  }

  public static void injectCheckoutReminderService(QuaberenAccessManager instance,
      Provider<CheckoutReminderService> checkoutReminderServiceProvider) {
    instance.checkoutReminderService = checkoutReminderServiceProvider.get();
  }

  public static void injectBonusService(QuaberenAccessManager instance,
      Provider<BonusService> bonusServiceProvider) {
    instance.bonusService = bonusServiceProvider.get();
  }

  /**
   * Changing this field later does not affect the file logging tree, which received the repository
   * reference at construction.
   */
  public static void injectUserCredentialsRepository(QuaberenAccessManager instance,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
  }
}
