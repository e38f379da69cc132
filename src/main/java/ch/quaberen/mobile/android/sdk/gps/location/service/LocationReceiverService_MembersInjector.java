/*
 * Fills the @Inject fields of LocationReceiverService under Dagger's MembersInjector contract. It
 * holds one Provider per injected field, and injectMembers asks each provider for a value and
 * assigns it straight into the instance's package-private fields, which is why it sits in the same
 * package. The constructor and create only store the providers; nothing is fetched until
 * injectMembers or one of the static single-field methods runs. Each static inject method sets one
 * field from one provider, for callers that need a single field rather than all nine.
 */
package ch.quaberen.mobile.android.sdk.gps.location.service;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;
import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AutoCheckoutRepository;
import ch.quaberen.mobile.android.sdk.track.location.TrackingPointService;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * There are nine providers, one for each injected field of the service; each name is the field
 * name plus the Provider suffix.
 */
public final class LocationReceiverService_MembersInjector implements MembersInjector<LocationReceiverService> {
  private final Provider<Context> contextProvider;

  private final Provider<TrackingPointService> trackingPointServiceProvider;

  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<EnvironmentInfo> environmentInfoProvider;

  private final Provider<SchedulerWrapper> schedulerWrapperProvider;

  private final Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider;

  /**
   * Typed AutoCheckoutRepository while the service field is named checkoutReasonRepository; the
   * provider name follows the field.
   */
  private final Provider<AutoCheckoutRepository> checkoutReasonRepositoryProvider;

  private final Provider<MockLocationUtil> mockLocationUtilProvider;

  private final Provider<BackgroundLocationProfile> backgroundLocationProfileProvider;

  /**
   * Stores the providers as given, without null checks, so a null provider fails only when its
   * value is first requested.
   */
  public LocationReceiverService_MembersInjector(
      Provider<Context> contextProvider,
      Provider<TrackingPointService> trackingPointServiceProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<AutoCheckoutRepository> checkoutReasonRepositoryProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    this.contextProvider = contextProvider;
    this.trackingPointServiceProvider = trackingPointServiceProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.environmentInfoProvider = environmentInfoProvider;
    this.schedulerWrapperProvider = schedulerWrapperProvider;
    this.checkoutReminderHandlerProvider = checkoutReminderHandlerProvider;
    this.checkoutReasonRepositoryProvider = checkoutReasonRepositoryProvider;
    this.mockLocationUtilProvider = mockLocationUtilProvider;
    this.backgroundLocationProfileProvider = backgroundLocationProfileProvider;
  }

  /**
   * Forwards its nine arguments, in the same order, to the constructor.
   */
  public static MembersInjector<LocationReceiverService> create(
      Provider<Context> contextProvider,
      Provider<TrackingPointService> trackingPointServiceProvider,
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<SchedulerWrapper> schedulerWrapperProvider,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<AutoCheckoutRepository> checkoutReasonRepositoryProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    return new LocationReceiverService_MembersInjector(contextProvider, trackingPointServiceProvider, trackRepositoryProvider, environmentInfoProvider, schedulerWrapperProvider, checkoutReminderHandlerProvider, checkoutReasonRepositoryProvider, mockLocationUtilProvider, backgroundLocationProfileProvider);
  }

  @Override
  public void injectMembers(LocationReceiverService instance) {
    // Rejects a null instance before any provider is asked for a value, so a failure here calls no
    // provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each field gets the result of its own get() call; whether that returns a shared or a new
    // object depends on how the provider was bound.
    instance.context = contextProvider.get();
    instance.trackingPointService = trackingPointServiceProvider.get();
    instance.trackRepository = trackRepositoryProvider.get();
    instance.environmentInfo = environmentInfoProvider.get();
    instance.schedulerWrapper = schedulerWrapperProvider.get();
    instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
    instance.checkoutReasonRepository = checkoutReasonRepositoryProvider.get();
    instance.mockLocationUtil = mockLocationUtilProvider.get();
    instance.backgroundLocationProfile = backgroundLocationProfileProvider.get();
  }

  /**
   * Sets only context; the other eight fields are left as they are.
   */
  public static void injectContext(LocationReceiverService instance, Provider<Context> contextProvider) {
    instance.context = contextProvider.get();
  }

  public static void injectTrackingPointService(LocationReceiverService instance,
      Provider<TrackingPointService> trackingPointServiceProvider) {
    instance.trackingPointService = trackingPointServiceProvider.get();
  }

  public static void injectTrackRepository(LocationReceiverService instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }

  public static void injectEnvironmentInfo(LocationReceiverService instance,
      Provider<EnvironmentInfo> environmentInfoProvider) {
    instance.environmentInfo = environmentInfoProvider.get();
  }

  public static void injectSchedulerWrapper(LocationReceiverService instance,
      Provider<SchedulerWrapper> schedulerWrapperProvider) {
    instance.schedulerWrapper = schedulerWrapperProvider.get();
  }

  public static void injectCheckoutReminderHandler(LocationReceiverService instance,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider) {
    instance.checkoutReminderHandler = checkoutReminderHandlerProvider.get();
  }

  /**
   * Writes the AutoCheckoutRepository into checkoutReasonRepository, the field the service uses to
   * record automatic checkouts.
   */
  public static void injectCheckoutReasonRepository(LocationReceiverService instance,
      Provider<AutoCheckoutRepository> checkoutReasonRepositoryProvider) {
    instance.checkoutReasonRepository = checkoutReasonRepositoryProvider.get();
  }

  public static void injectMockLocationUtil(LocationReceiverService instance,
      Provider<MockLocationUtil> mockLocationUtilProvider) {
    instance.mockLocationUtil = mockLocationUtilProvider.get();
  }

  /**
   * Like the other single-field setters it does not check instance, so a null instance throws a
   * NullPointerException when the field is assigned.
   */
  public static void injectBackgroundLocationProfile(LocationReceiverService instance,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    instance.backgroundLocationProfile = backgroundLocationProfileProvider.get();
  }
}
