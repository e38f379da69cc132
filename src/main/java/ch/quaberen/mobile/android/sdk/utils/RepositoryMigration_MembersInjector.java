/*
 * Sets the injected AbonnementRepository field of RepositoryMigration from a Provider, either
 * through the instance method injectMembers or through the static helper.
 */
package ch.quaberen.mobile.android.sdk.utils;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RepositoryMigration_MembersInjector implements MembersInjector<RepositoryMigration> {
  private final Provider<AbonnementRepository> abonnementRepositoryProvider;

  public RepositoryMigration_MembersInjector(Provider<AbonnementRepository> abonnementRepositoryProvider) {
    this.abonnementRepositoryProvider = abonnementRepositoryProvider;
  }

  public static MembersInjector<RepositoryMigration> create(Provider<AbonnementRepository> abonnementRepositoryProvider) {
    return new RepositoryMigration_MembersInjector(abonnementRepositoryProvider);
  }

  @Override
  public void injectMembers(RepositoryMigration instance) {
    // A null target fails with an explicit NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on each call; whether that yields a fresh or a shared repository
    // depends on how the provider was built.
    instance.abonnementRepository = abonnementRepositoryProvider.get();
  }

  public static void injectAbonnementRepository(RepositoryMigration instance,
      Provider<AbonnementRepository> abonnementRepositoryProvider) {
    // Same assignment as injectMembers, without the up-front null check.
    instance.abonnementRepository = abonnementRepositoryProvider.get();
  }
}
