/*
 * Fills the two repository fields of an already constructed CustomerService by assigning them
 * directly, so those fields must be non-private and visible in this package. The Providers are
 * stored at construction and only asked for values when injection runs, so each injection gets
 * whatever instance the provider hands out at that moment. injectMembers sets both fields
 * together, while the static inject methods set one field each.
 */
package ch.quaberen.mobile.android.sdk.registration.service;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CustomerService_MembersInjector implements MembersInjector<CustomerService> {
  private final Provider<UserCredentialsRepository> userCredentialsRepositoryProvider;

  private final Provider<ChannelRepository> channelRepositoryProvider;

  public CustomerService_MembersInjector(
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider,
      Provider<ChannelRepository> channelRepositoryProvider) {
    this.userCredentialsRepositoryProvider = userCredentialsRepositoryProvider;
    this.channelRepositoryProvider = channelRepositoryProvider;
  }

  public static MembersInjector<CustomerService> create(
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider,
      Provider<ChannelRepository> channelRepositoryProvider) {
    return new CustomerService_MembersInjector(userCredentialsRepositoryProvider, channelRepositoryProvider);
  }

  @Override
  public void injectMembers(CustomerService instance) {
    // Rejects a null target up front with a clear message; the static single-field methods have no
    // such check and fail on the field write instead.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
    instance.channelRepository = channelRepositoryProvider.get();
  }

  public static void injectUserCredentialsRepository(CustomerService instance,
      Provider<UserCredentialsRepository> userCredentialsRepositoryProvider) {
    instance.userCredentialsRepository = userCredentialsRepositoryProvider.get();
  }

  public static void injectChannelRepository(CustomerService instance,
      Provider<ChannelRepository> channelRepositoryProvider) {
    instance.channelRepository = channelRepositoryProvider.get();
  }
}
