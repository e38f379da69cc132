/*
 * Fills the four @Inject fields of GeofenceTransitionsIntentService from Dagger providers.
 * injectMembers rejects a null instance, then calls get() on each provider in turn. Whether each
 * call yields a shared or a new object depends on the provider's scope. The static inject methods
 * each set a single field.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.geofence;

import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;

import dagger.MembersInjector;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Provider;

/**
 * Writes the service's package-private fields directly, which works only from inside the same
 * package.
 */
public final class GeofenceTransitionsIntentService_MembersInjector implements MembersInjector<GeofenceTransitionsIntentService> {
  private final Provider<TrackRepository> trackRepositoryProvider;

  private final Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider;

  private final Provider<CheckoutRepository> checkoutRepositoryProvider;

  /**
   * Has to supply the subject bound under the name "MOTION_DETECTION_EVENT"; the provider's type
   * alone cannot tell named subjects apart.
   */
  private final Provider<PublishSubject<Object>> motionDetectionEventProvider;

  public GeofenceTransitionsIntentService_MembersInjector(
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider,
      Provider<CheckoutRepository> checkoutRepositoryProvider,
      Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    this.trackRepositoryProvider = trackRepositoryProvider;
    this.checkoutReminderStateRepositoryProvider = checkoutReminderStateRepositoryProvider;
    this.checkoutRepositoryProvider = checkoutRepositoryProvider;
    this.motionDetectionEventProvider = motionDetectionEventProvider;
  }

  /**
   * Factory that does the same as the constructor but returns the injector through the
   * MembersInjector interface.
   */
  public static MembersInjector<GeofenceTransitionsIntentService> create(
      Provider<TrackRepository> trackRepositoryProvider,
      Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider,
      Provider<CheckoutRepository> checkoutRepositoryProvider,
      Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    return new GeofenceTransitionsIntentService_MembersInjector(
        trackRepositoryProvider,
        checkoutReminderStateRepositoryProvider,
        checkoutRepositoryProvider,
        motionDetectionEventProvider);
  }

  @Override
  public void injectMembers(GeofenceTransitionsIntentService instance) {
    // Fails before any provider is called, so no provider runs for a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in declaration order, so if a provider throws, the fields after it keep their
    // earlier values.
    instance.trackRepository = trackRepositoryProvider.get();
    instance.checkoutReminderStateRepository = checkoutReminderStateRepositoryProvider.get();
    instance.checkoutRepository = checkoutRepositoryProvider.get();
    instance.motionDetectionEvent = motionDetectionEventProvider.get();
  }

  /**
   * These static helpers skip the null check; with a null instance, Java still calls the provider
   * before the field write throws NullPointerException.
   */
  public static void injectTrackRepository(GeofenceTransitionsIntentService instance,
      Provider<TrackRepository> trackRepositoryProvider) {
    instance.trackRepository = trackRepositoryProvider.get();
  }

  public static void injectCheckoutReminderStateRepository(
      GeofenceTransitionsIntentService instance,
      Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider) {
    instance.checkoutReminderStateRepository = checkoutReminderStateRepositoryProvider.get();
  }

  public static void injectCheckoutRepository(GeofenceTransitionsIntentService instance,
      Provider<CheckoutRepository> checkoutRepositoryProvider) {
    instance.checkoutRepository = checkoutRepositoryProvider.get();
  }

  public static void injectMotionDetectionEvent(GeofenceTransitionsIntentService instance,
      Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    instance.motionDetectionEvent = motionDetectionEventProvider.get();
  }
}
