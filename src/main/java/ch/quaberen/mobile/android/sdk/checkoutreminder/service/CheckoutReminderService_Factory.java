/*
 * Supplies CheckoutReminderService instances to Dagger. The factory keeps one provider per
 * constructor argument, and on each get call it takes a handler and a database helper from them
 * and passes both to the service constructor. Whether one service is shared across calls is
 * decided by the component that uses this factory, not here.
 */
package ch.quaberen.mobile.android.sdk.checkoutreminder.service;

import ch.quaberen.mobile.android.sdk.checkoutreminder.handler.CheckoutReminderHandler;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CheckoutReminderService_Factory implements Factory<CheckoutReminderService> {
  private final Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider;

  private final Provider<DatabaseLoadHelper> databaseLoadHelperProvider;

  public CheckoutReminderService_Factory(
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider) {
    this.checkoutReminderHandlerProvider = checkoutReminderHandlerProvider;
    this.databaseLoadHelperProvider = databaseLoadHelperProvider;
  }

  @Override
  public CheckoutReminderService get() {
    // Arguments go in the constructor's order: the handler first, then the database helper.
    return new CheckoutReminderService(
        checkoutReminderHandlerProvider.get(), databaseLoadHelperProvider.get());
  }

  public static Factory<CheckoutReminderService> create(
      Provider<CheckoutReminderHandler> checkoutReminderHandlerProvider,
      Provider<DatabaseLoadHelper> databaseLoadHelperProvider) {
    return new CheckoutReminderService_Factory(
        checkoutReminderHandlerProvider, databaseLoadHelperProvider);
  }
}
