/*
 * Supplies the offline-checker Job by asking dispatcherProvider for a FirebaseJobDispatcher and
 * passing it to LibraryModule.providesOfflineCheckerJob. The dispatcher is resolved before the
 * module method runs, and each get() repeats both steps because this class stores no result.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidesOfflineCheckerJobFactory implements Factory<Job> {
  private final LibraryModule module;

  private final Provider<FirebaseJobDispatcher> dispatcherProvider;

  public LibraryModule_ProvidesOfflineCheckerJobFactory(LibraryModule module,
      Provider<FirebaseJobDispatcher> dispatcherProvider) {
    this.module = module;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Job get() {
    // A null Job from the module is turned into a NullPointerException.
    return Preconditions.checkNotNull(
        module.providesOfflineCheckerJob(dispatcherProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Job> create(LibraryModule module,
      Provider<FirebaseJobDispatcher> dispatcherProvider) {
    return new LibraryModule_ProvidesOfflineCheckerJobFactory(module, dispatcherProvider);
  }
}
