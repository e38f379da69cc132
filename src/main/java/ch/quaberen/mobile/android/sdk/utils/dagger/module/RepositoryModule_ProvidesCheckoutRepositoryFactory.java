/*
 * Supplies CheckoutRepository to Dagger. Each get() first asks the open-helper provider for its
 * instance, then passes it to providesCheckoutRepository on the stored module.
 */
package ch.quaberen.mobile.android.sdk.utils.dagger.module;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.CheckoutRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvidesCheckoutRepositoryFactory
    implements Factory<CheckoutRepository> {
  private final RepositoryModule module;

  /**
   * Held as a Provider rather than the helper itself, so the helper is resolved when get() runs,
   * not when this factory is built.
   */
  private final Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider;

  public RepositoryModule_ProvidesCheckoutRepositoryFactory(
      RepositoryModule module, Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    this.module = module;
    this.quaberenOpenhelperProvider = quaberenOpenhelperProvider;
  }

  /**
   * A null from the module throws NullPointerException. Every call reaches the module again, so
   * reuse of one repository relies on scoping outside this class.
   */
  @Override
  public CheckoutRepository get() {
    return Preconditions.checkNotNull(
        module.providesCheckoutRepository(quaberenOpenhelperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor; both arguments are stored as given.
   */
  public static Factory<CheckoutRepository> create(
      RepositoryModule module, Provider<SDKQuaberenOpenhelper> quaberenOpenhelperProvider) {
    return new RepositoryModule_ProvidesCheckoutRepositoryFactory(module, quaberenOpenhelperProvider);
  }
}
