/*
 * Sets MotionService's package-visible motionDetectionEvent field from a provider. A fresh value
 * is fetched from the provider on every injection. injectMembers rejects a null instance before
 * assigning. The static injectMotionDetectionEvent does the same assignment without that check.
 * create only wraps the provider in a new injector.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.reminders.motion;

import dagger.MembersInjector;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Provider;

public final class MotionService_MembersInjector implements MembersInjector<MotionService> {
  private final Provider<PublishSubject<Object>> motionDetectionEventProvider;

  public MotionService_MembersInjector(Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    this.motionDetectionEventProvider = motionDetectionEventProvider;
  }

  public static MembersInjector<MotionService> create(Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    return new MotionService_MembersInjector(motionDetectionEventProvider);
  }

  @Override
  public void injectMembers(MotionService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.motionDetectionEvent = motionDetectionEventProvider.get();
  }

  public static void injectMotionDetectionEvent(MotionService instance,
      Provider<PublishSubject<Object>> motionDetectionEventProvider) {
    instance.motionDetectionEvent = motionDetectionEventProvider.get();
  }
}
