/*
 * Supplies CheckoutReminderStateRepository to Dagger by forwarding each request to
 * providesCheckoutReminderStateRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.CheckoutReminderStateRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesCheckoutReminderStateRepositoryFactory
    implements Factory<CheckoutReminderStateRepository> {
  private final RepositoryModule module;

  public RepositoryModule_ProvidesCheckoutReminderStateRepositoryFactory(RepositoryModule module) {
    this.module = module;
  }

  /**
   * Calls the module every time, so one shared instance relies on the Singleton scope applied
   * around this factory. A null result throws NullPointerException.
   */
  @Override
  public CheckoutReminderStateRepository get() {
    return Preconditions.checkNotNull(
        module.providesCheckoutReminderStateRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same result as the constructor, exposed as a static method.
   */
  public static Factory<CheckoutReminderStateRepository> create(RepositoryModule module) {
    return new RepositoryModule_ProvidesCheckoutReminderStateRepositoryFactory(module);
  }
}
