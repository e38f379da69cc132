/*
 * Adapts LocationModule.provideCheckoutReminderHandler to Dagger's Factory interface. Each get()
 * fetches a CheckoutReminderStateRepository and then a CheckoutRepository from the stored
 * providers and hands both to the module method, which constructs a new CheckoutReminderHandler.
 * This class caches nothing itself, so repeated get() calls reach the module every time.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationModule_ProvideCheckoutReminderHandlerFactory implements Factory<CheckoutReminderHandler> {
  private final LocationModule module;

  private final Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider;

  private final Provider<CheckoutRepository> checkoutRepositoryProvider;

  /**
   * Keeps the providers rather than their values, so the repositories are not created until get()
   * runs.
   */
  public LocationModule_ProvideCheckoutReminderHandlerFactory(LocationModule module,
      Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider,
      Provider<CheckoutRepository> checkoutRepositoryProvider) {
    this.module = module;
    this.checkoutReminderStateRepositoryProvider = checkoutReminderStateRepositoryProvider;
    this.checkoutRepositoryProvider = checkoutRepositoryProvider;
  }

  @Override
  public CheckoutReminderHandler get() {
    // A null handler from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideCheckoutReminderHandler(checkoutReminderStateRepositoryProvider.get(), checkoutRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CheckoutReminderHandler> create(LocationModule module,
      Provider<CheckoutReminderStateRepository> checkoutReminderStateRepositoryProvider,
      Provider<CheckoutRepository> checkoutRepositoryProvider) {
    return new LocationModule_ProvideCheckoutReminderHandlerFactory(module, checkoutReminderStateRepositoryProvider, checkoutRepositoryProvider);
  }
}
