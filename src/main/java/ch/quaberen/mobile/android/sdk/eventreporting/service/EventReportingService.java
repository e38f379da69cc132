/*
 * Singleton service that records user-facing events; ticketShown looks up the locally stored track
 * and hands its id, if any, to the eventCreator inherited from BaseService, which builds and saves
 * a SHOW_TICKET event.
 */
package ch.quaberen.mobile.android.sdk.eventreporting.service;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.repository.database.TrackRepository;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports events such as the ticket screen being shown.
 */
@Singleton
public class EventReportingService extends BaseService {

  private TrackRepository trackRepository;

  @Inject
  public EventReportingService(final ServiceWrapper serviceWrapper, final TrackRepository trackRepository) {
    super(serviceWrapper);
    this.trackRepository = trackRepository;
  }

  public void ticketShown(boolean explicitlyOpened) {
    TrackDAO localTrack = trackRepository.getLocalTrack();
    // With no local track, or a track whose id is still null, the id passed on is null and the
    // saved event has no trackId property.
    Long trackId = localTrack != null ? localTrack.getTrackId() : null;
    eventCreator.createShowTicketEvent(explicitlyOpened, trackId);
  }

}
