/*
 * Fills the @Inject fields of LocationService: one Provider per field is stored at construction,
 * and injectMembers assigns a value from each provider into the package-private fields of a
 * non-null instance. LocationService.onCreate calls inject() before it builds its
 * BackgroundLocationProvider, so context, environmentInfo, eventCreator, mockLocationUtil and
 * backgroundLocationProfile must all be set by then. locationProvider and the wake lock are not
 * injected; the service creates them itself.
 */
package ch.quaberen.mobile.android.sdk.gps.location.service;

import android.content.Context;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.gps.event.EventCreator;
import ch.quaberen.mobile.android.sdk.gps.location.util.MockLocationUtil;
import ch.quaberen.mobile.android.sdk.gps.profiles.BackgroundLocationProfile;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.utils.EnvironmentInfo;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocationService_MembersInjector implements MembersInjector<LocationService> {
  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EnvironmentInfo> environmentInfoProvider;

  private final Provider<EventCreator> eventCreatorProvider;

  private final Provider<SDKConfiguration> sdkConfigurationProvider;

  /**
   * A plain Provider<Job>: the OfflineChecker qualifier on the service field is settled by whoever
   * passes this provider to create or the constructor.
   */
  private final Provider<Job> offlineCheckerJobProvider;

  private final Provider<FirebaseJobDispatcher> dispatcherProvider;

  private final Provider<MockLocationUtil> mockLocationUtilProvider;

  private final Provider<BackgroundLocationProfile> backgroundLocationProfileProvider;

  /**
   * Keeps the providers without fetching anything from them.
   */
  public LocationService_MembersInjector(Provider<TrackRepository> trackRepositoryProvider,
      Provider<Context> contextProvider, Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<EventCreator> eventCreatorProvider,
      Provider<SDKConfiguration> sdkConfigurationProvider,
      Provider<Job> offlineCheckerJobProvider,
      Provider<FirebaseJobDispatcher> dispatcherProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.contextProvider = contextProvider;
    this.environmentInfoProvider = environmentInfoProvider;
    this.eventCreatorProvider = eventCreatorProvider;
    this.sdkConfigurationProvider = sdkConfigurationProvider;
    this.offlineCheckerJobProvider = offlineCheckerJobProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.mockLocationUtilProvider = mockLocationUtilProvider;
    this.backgroundLocationProfileProvider = backgroundLocationProfileProvider;
  }

  public static MembersInjector<LocationService> create(
      Provider<TrackRepository> trackRepositoryProvider, Provider<Context> contextProvider,
      Provider<EnvironmentInfo> environmentInfoProvider,
      Provider<EventCreator> eventCreatorProvider,
      Provider<SDKConfiguration> sdkConfigurationProvider,
      Provider<Job> offlineCheckerJobProvider,
      Provider<FirebaseJobDispatcher> dispatcherProvider,
      Provider<MockLocationUtil> mockLocationUtilProvider,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    return new LocationService_MembersInjector(trackRepositoryProvider, contextProvider, environmentInfoProvider, eventCreatorProvider, sdkConfigurationProvider, offlineCheckerJobProvider, dispatcherProvider, mockLocationUtilProvider, backgroundLocationProfileProvider);
  }

  @Override
  public void injectMembers(LocationService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // trackRepository is read in onCreate through checkAndStopService and again in the delayed
    // restart check, so it must be set before onCreate reaches that call.
    instance.trackRepository = trackRepositoryProvider.get();
    instance.context = contextProvider.get();
    instance.environmentInfo = environmentInfoProvider.get();
    instance.eventCreator = eventCreatorProvider.get();
    instance.sdkConfiguration = sdkConfigurationProvider.get();
    // offlineCheckerJob is scheduled by checkAndStopService when a track exists, and dispatcher
    // cancels the job tagged OfflineChecker when none does.
    instance.offlineCheckerJob = offlineCheckerJobProvider.get();
    instance.dispatcher = dispatcherProvider.get();
    instance.mockLocationUtil = mockLocationUtilProvider.get();
    instance.backgroundLocationProfile = backgroundLocationProfileProvider.get();
  }

  public static void injectTrackRepository(LocationService instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }

  public static void injectContext(LocationService instance, Provider<Context> contextProvider) {
    instance.context = contextProvider.get();
  }

  public static void injectEnvironmentInfo(LocationService instance,
      Provider<EnvironmentInfo> environmentInfoProvider) {
    instance.environmentInfo = environmentInfoProvider.get();
  }

  public static void injectEventCreator(LocationService instance,
      Provider<EventCreator> eventCreatorProvider) {
    instance.eventCreator = eventCreatorProvider.get();
  }

  public static void injectSdkConfiguration(LocationService instance,
      Provider<SDKConfiguration> sdkConfigurationProvider) {
    instance.sdkConfiguration = sdkConfigurationProvider.get();
  }

  /**
   * Replaces only the job used for scheduling; the cancel call in LocationService uses the literal
   * tag, not this job.
   */
  public static void injectOfflineCheckerJob(LocationService instance,
      Provider<Job> offlineCheckerJobProvider) {
    instance.offlineCheckerJob = offlineCheckerJobProvider.get();
  }

  public static void injectDispatcher(LocationService instance,
      Provider<FirebaseJobDispatcher> dispatcherProvider) {
    instance.dispatcher = dispatcherProvider.get();
  }

  public static void injectMockLocationUtil(LocationService instance,
      Provider<MockLocationUtil> mockLocationUtilProvider) {
    instance.mockLocationUtil = mockLocationUtilProvider.get();
  }

  /**
   * Sets the profile that onCreate passes to the BackgroundLocationProvider it builds.
   */
  public static void injectBackgroundLocationProfile(LocationService instance,
      Provider<BackgroundLocationProfile> backgroundLocationProfileProvider) {
    instance.backgroundLocationProfile = backgroundLocationProfileProvider.get();
  }
}
