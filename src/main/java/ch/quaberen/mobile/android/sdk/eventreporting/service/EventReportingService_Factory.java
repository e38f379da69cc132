/*
 * Builds EventReportingService instances for the injection graph in two stages: the constructor is
 * called with a ServiceWrapper and TrackRepository taken from their providers, then the members
 * injector fills in any members marked for injection on the new instance. The static create method
 * only wraps the three collaborators in a new factory, and each get call builds a new service.
 */
package ch.quaberen.mobile.android.sdk.eventreporting.service;

import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class EventReportingService_Factory implements Factory<EventReportingService> {
  private final MembersInjector<EventReportingService> eventReportingServiceMembersInjector;
  private final Provider<ServiceWrapper> serviceWrapperProvider;
  private final Provider<TrackRepository> trackRepositoryProvider;

  public EventReportingService_Factory(
      MembersInjector<EventReportingService> eventReportingServiceMembersInjector,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    this.eventReportingServiceMembersInjector = eventReportingServiceMembersInjector;
    this.serviceWrapperProvider = serviceWrapperProvider;
    this.trackRepositoryProvider = trackRepositoryProvider;
  }

  @Override
  public EventReportingService get() {
    // Member injection has to run after construction because it works on the finished instance;
    // skipping it would leave any injected members, including those the service inherits, unset.
    return MembersInjectors.injectMembers(
        eventReportingServiceMembersInjector,
        new EventReportingService(serviceWrapperProvider.get(), trackRepositoryProvider.get()));
  }

  public static Factory<EventReportingService> create(
      MembersInjector<EventReportingService> eventReportingServiceMembersInjector,
      Provider<ServiceWrapper> serviceWrapperProvider,
      Provider<TrackRepository> trackRepositoryProvider) {
    return new EventReportingService_Factory(
        eventReportingServiceMembersInjector, serviceWrapperProvider, trackRepositoryProvider);
  }
}
