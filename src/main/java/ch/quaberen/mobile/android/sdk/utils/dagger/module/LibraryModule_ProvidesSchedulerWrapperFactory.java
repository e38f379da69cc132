/*
 * Turns LibraryModule.providesSchedulerWrapper into a Dagger Factory with no dependencies; get()
 * calls it each time and stores nothing, so instance reuse is decided by the module or by the
 * caller.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.api.wrapper.SchedulerWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryModule_ProvidesSchedulerWrapperFactory implements Factory<SchedulerWrapper> {
  private final LibraryModule module;

  public LibraryModule_ProvidesSchedulerWrapperFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public SchedulerWrapper get() {
    // A null wrapper makes checkNotNull throw with this message.
    return Preconditions.checkNotNull(
        module.providesSchedulerWrapper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SchedulerWrapper> create(LibraryModule module) {
    return new LibraryModule_ProvidesSchedulerWrapperFactory(module);
  }
}
