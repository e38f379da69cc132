/*
 * Keeps one local track, its tracking points and its control tickets in the database, and caches
 * the track in memory once it is written or loaded. The track's subscription list lives as JSON in
 * a text field, serialized before insert and parsed back when rows are loaded. Tracking point
 * queries first resolve the current track through getLocalTrack, so they find nothing when no
 * track exists. Clearing the track also removes all control tickets and tracking points and resets
 * the cache.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicketInternal;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DbTrackRepository implements TrackRepository {

    private static final String LOG_TAG = TrackRepository.class.getSimpleName();

    private final SDKQuaberenOpenhelper quaberenOpenhelper;
    /**
     * In-memory copy of the single local track. It is null until createLocalTrack or the first
     * successful load, and it is reset by cleanupLocalTrackAndTrackingPoint.
     */
    private TrackDAO track;

    @Inject
    DatabaseLoadHelper helper;
    private Gson gson;

    public DbTrackRepository(SDKQuaberenOpenhelper quaberenOpenhelper, Gson gson) {
        this.quaberenOpenhelper = quaberenOpenhelper;
        this.gson = gson;

        // Only helper is filled by injection; the open helper and Gson come from the arguments.
        LibraryComponent.Holder.getLibraryComponent().inject(this);
    }
    @Override
    public void createLocalTrack(TrackDAO track) throws SQLException {
        // The JSON field must be filled before create, or the subscriptions would not be stored.
        // All earlier track rows are deleted first, so at most one remains.
        createJsonFromList(track);
        quaberenOpenhelper.getTrackDao().deleteBuilder().delete();
        quaberenOpenhelper.getTrackDao().create(track);
        this.track = track;
    }

    @Override
    public void createLocalTrackingPoint(TrackingPoint trackingPoint) throws SQLException {
        Logger.d("TrackRepository: createTrackingPoint: " + trackingPoint);
        quaberenOpenhelper.getTrackingPointDao().create(trackingPoint);
    }

    @Override
    public void cleanupLocalTrackingPoint() throws SQLException {
        quaberenOpenhelper.getTrackingPointDao().deleteBuilder().delete();
    }

    @Override
    public List<TrackingPoint> getLocalTrackingPoints() throws SQLException {
        return quaberenOpenhelper.getTrackingPointDao().queryForAll();
    }

    @Override
    public void update(TrackingPoint trackingPoint) throws SQLException {
        quaberenOpenhelper.getTrackingPointDao().update(trackingPoint);
    }

    @Override
    public synchronized void cleanupLocalTrackAndTrackingPoint() throws SQLException {
        quaberenOpenhelper.getTrackDao().deleteBuilder().delete();
        quaberenOpenhelper.getControlTicketDao().deleteBuilder().delete();
        cleanupLocalTrackingPoint();

        // Dropping the cache makes the next getLocalTrack reload from the now empty table and
        // return null.
        this.track = null;
    }

    @Override
    public TrackDAO getLocalTrack() {
        try {
            // The cached track is returned without touching the database, so its control ticket is
            // not refreshed from helper.
            if (track != null) {
                return track;
            }

            List<TrackDAO> trackDAOList = quaberenOpenhelper.getTrackDao().queryForAll();
            for (TrackDAO trackData : trackDAOList) {
                // A JSON text of length 2 or less, such as "[]", is not parsed, and the list field
                // stays as the DAO loaded it.
                if (trackData.getAbosAsJson() != null && trackData.getAbosAsJson().length() > 2) {
                    createListFromJson(trackData);
                }
            }

            if (trackDAOList != null && trackDAOList.size() > 0) {
                // Only the first row is used; a control ticket from helper is attached before the
                // row is cached.
                track = trackDAOList.iterator().next();
                track.setControlTicket(helper.getControlTicket());
                return track;
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
        // Null means there is no track row or the query failed.
        return null;
    }

    @Override
    public ControlTicketInternal readLocalTrackControlTicket() {
        try {
            List<ControlTicketInternal> controlTicketList = quaberenOpenhelper.getControlTicketDao().queryForAll();
            if (controlTicketList != null && !controlTicketList.isEmpty()) {
                ControlTicketInternal latestTicket = null;
                // Picks the ticket with the largest id. For example, ids 3, 7 and 5 return the one
                // with id 7; on equal ids the first one seen is kept.
                for (ControlTicketInternal controlTicket : controlTicketList) {
                    if (latestTicket == null || latestTicket.getId() < controlTicket.getId()) {
                        latestTicket = controlTicket;
                    }
                }

                return latestTicket;
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
        return null;
    }

    @Override
    public List<TrackingPoint> getNotSentLocalTrackingPoints() throws SQLException {
        // Returns the unsent points of the current track, lowest id first, or an empty list when
        // there is no track.
        List<TrackingPoint> trackingPoints = new ArrayList<>();
        TrackDAO track = getLocalTrack();
        if (track != null) {
            trackingPoints = quaberenOpenhelper.getTrackingPointDao().queryBuilder()
                    .orderBy("id", true)
                    .where()
                    .eq("isSent", false)
                    .and()
                    .eq("trackId", track.getTrackId()).query();
        }
        return trackingPoints;
    }

    @Override
    public TrackingPoint getLatestTrackingPoint() throws SQLException {
        List<TrackingPoint> trackingPoints = new ArrayList<>();
        TrackDAO track = getLocalTrack();
        if (track != null) {
            // Sorting by id descending with a limit of 1 yields the point with the highest id for
            // the current track.
            trackingPoints = quaberenOpenhelper.getTrackingPointDao().queryBuilder()
                    .orderBy("id", false)
                    .limit(1L)
                    .where()
                    .eq("trackId", track.getTrackId()).query();
        }

        return !trackingPoints.isEmpty() ? trackingPoints.get(0) : null;
    }

    private void createJsonFromList(TrackDAO track) {
        track.setAbosAsJson(gson.toJson(track.getVerbundAbos()));
    }

    private void createListFromJson(TrackDAO track) {
        // The anonymous TypeToken keeps the List<AboResponse> type argument, which a plain List
        // class could not give Gson.
        Type type = new TypeToken<List<AboResponse>>(){}.getType();
        track.setVerbundAbos(gson.fromJson(track.getAbosAsJson(), type));
    }
}
