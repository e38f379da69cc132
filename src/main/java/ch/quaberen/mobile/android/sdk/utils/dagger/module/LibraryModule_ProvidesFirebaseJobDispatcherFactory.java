/*
 * Lets the Dagger graph obtain a FirebaseJobDispatcher by calling
 * LibraryModule.providesFirebaseJobDispatcher with a Context fetched from contextProvider on every
 * get(); nothing is cached here.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryModule_ProvidesFirebaseJobDispatcherFactory implements Factory<FirebaseJobDispatcher> {
  private final LibraryModule module;

  private final Provider<Context> contextProvider;

  public LibraryModule_ProvidesFirebaseJobDispatcherFactory(LibraryModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseJobDispatcher get() {
    // If the module method returns null, checkNotNull throws a NullPointerException with this
    // message rather than handing null to the dependent.
    return Preconditions.checkNotNull(
        module.providesFirebaseJobDispatcher(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FirebaseJobDispatcher> create(LibraryModule module,
      Provider<Context> contextProvider) {
    return new LibraryModule_ProvidesFirebaseJobDispatcherFactory(module, contextProvider);
  }
}
