/*
 * Dagger members injector that sets the mockLocationRepository field of MockLocationUtil from a
 * Provider. It assigns the package-private field directly, so it has to live in the same package
 * as MockLocationUtil.
 */
package ch.quaberen.mobile.android.sdk.gps.location.util;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.MockLocationRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MockLocationUtil_MembersInjector implements MembersInjector<MockLocationUtil> {
  /**
   * Supplies the repository; one provider serves every instance this injector handles.
   */
  private final Provider<MockLocationRepository> mockLocationRepositoryProvider;

  public MockLocationUtil_MembersInjector(
      Provider<MockLocationRepository> mockLocationRepositoryProvider) {
    this.mockLocationRepositoryProvider = mockLocationRepositoryProvider;
  }

  public static MembersInjector<MockLocationUtil> create(
      Provider<MockLocationRepository> mockLocationRepositoryProvider) {
    return new MockLocationUtil_MembersInjector(mockLocationRepositoryProvider);
  }

  @Override
  public void injectMembers(MockLocationUtil instance) {
    // A null target is refused with an explicit NullPointerException message instead of failing on
    // the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A fresh provider lookup per injection; sharing depends on how the provider is scoped.
    instance.mockLocationRepository = mockLocationRepositoryProvider.get();
  }

  /**
   * Static helper for this single field; unlike injectMembers it performs no null check on the
   * instance.
   */
  public static void injectMockLocationRepository(MockLocationUtil instance,
      Provider<MockLocationRepository> mockLocationRepositoryProvider) {
    instance.mockLocationRepository = mockLocationRepositoryProvider.get();
  }
}
