package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * This is a thin layer over the event DAO; SQL errors go to the caller.
 */
public class DbEventRepository implements EventRepository {

    private final SDKQuaberenOpenhelper quaberenOpenhelper;

    @Inject
    public DbEventRepository(SDKQuaberenOpenhelper quaberenOpenhelper) {
        this.quaberenOpenhelper = quaberenOpenhelper;
    }

    @Override
    public void save(Event event) throws SQLException {
        quaberenOpenhelper.getEventDao().create(event);
    }

    @Override
    public List<Event> getEvents() throws SQLException {
        return quaberenOpenhelper.getEventDao().queryForAll();
    }

    /**
     * This removes every stored event, with no condition.
     */
    @Override
    public void clearLocalEvents() throws SQLException {
        quaberenOpenhelper.getEventDao().deleteBuilder().delete();
    }
}
