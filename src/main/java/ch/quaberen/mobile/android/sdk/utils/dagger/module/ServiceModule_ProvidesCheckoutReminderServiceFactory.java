/*
 * Implements Dagger's Factory for CheckoutReminderService. The factory holds the module plus
 * providers for the CheckoutReminderHandler and the DatabaseLoadHelper. Each get() obtains one of
 * each and lets providesCheckoutReminderService build the service. No instance is retained between
 * calls.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.checkoutreminder.service.CheckoutReminderService;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceModule_ProvidesCheckoutReminderServiceFactory
    implements Factory<CheckoutReminderService> {
  private final ServiceModule module;

  private final Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider;

  private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

  /**
   * The providers are stored, not invoked, so nothing is resolved until get() is first called.
   */
  public ServiceModule_ProvidesCheckoutReminderServiceFactory(
      ServiceModule module,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider) {
    this.module = module;
    this.checkoutReminderHandlerProvider = checkoutReminderHandlerProvider;
    this.databaseLoadHelperProvider = databaseLoadHelperProvider;
  }

  @Override
  public CheckoutReminderService get() {
    // The handler is fetched before the DatabaseLoadHelper, following Java's left-to-right
    // argument order. A null return from the module fails with a NullPointerException.
    return Preconditions.checkNotNull(
        module.providesCheckoutReminderService(
            checkoutReminderHandlerProvider.get(), databaseLoadHelperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CheckoutReminderService> create(
      ServiceModule module,
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider) {
    return new ServiceModule_ProvidesCheckoutReminderServiceFactory(
        module, checkoutReminderHandlerProvider, databaseLoadHelperProvider);
  }
}
