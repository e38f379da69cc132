/*
 * Exposes the named PublishSubject from LocationModule.providesMotionDetectionEvent as a Dagger
 * Factory. Each get() calls the module, which creates a new subject, so publishers and subscribers
 * reach the same subject only if the returned instance is reused.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.subjects.PublishSubject;

public final class LocationModule_ProvidesMotionDetectionEventFactory implements Factory<PublishSubject<Object>> {
  private final LocationModule module;

  public LocationModule_ProvidesMotionDetectionEventFactory(LocationModule module) {
    this.module = module;
  }

  @Override
  public PublishSubject<Object> get() {
    return Preconditions.checkNotNull(
        module.providesMotionDetectionEvent(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PublishSubject<Object>> create(LocationModule module) {
    return new LocationModule_ProvidesMotionDetectionEventFactory(module);
  }
}
