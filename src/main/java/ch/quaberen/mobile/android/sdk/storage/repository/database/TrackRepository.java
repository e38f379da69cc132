/*
 * Declares storage for a single local track, its tracking points and its control ticket. Write
 * operations and point queries may throw SQLException. getLocalTrack and
 * readLocalTrackControlTicket declare no checked exception.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicketInternal;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import java.sql.SQLException;
import java.util.List;

public interface TrackRepository {
    void createLocalTrack(TrackDAO track) throws SQLException;
    void createLocalTrackingPoint(TrackingPoint trackingPoint) throws SQLException;
    void cleanupLocalTrackingPoint() throws SQLException;
    void cleanupLocalTrackAndTrackingPoint() throws SQLException;
    List<TrackingPoint> getLocalTrackingPoints() throws SQLException;
    void update(TrackingPoint trackingPoint) throws SQLException;

    TrackDAO getLocalTrack();
    ControlTicketInternal readLocalTrackControlTicket();
    List<TrackingPoint> getNotSentLocalTrackingPoints() throws SQLException;
    TrackingPoint getLatestTrackingPoint() throws SQLException;
}
