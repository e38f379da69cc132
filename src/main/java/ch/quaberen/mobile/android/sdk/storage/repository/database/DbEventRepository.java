/*
 * Persists Event rows through the open helper's event DAO. Callers can insert, list, wipe or
 * selectively delete them, and every SQL failure reaches the caller as SQLException.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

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

    @Override
    public void clearLocalEvents() throws SQLException {
        // A delete builder with no where clause removes every event row.
        quaberenOpenhelper.getEventDao().deleteBuilder().delete();
    }

    /**
     * Events have no id, so the given ones are matched by their creation time, passed as query
     * parameters.
     */
    @Override
    public void removeEvents(List<Event> events) throws SQLException {
        // Each timestamp is wrapped in a SelectArg so it enters the IN clause as a bound argument.
        // Any row sharing one of these timestamps is deleted, including rows not in the given
        // list.
        List<SelectArg> createdTimestamps = new ArrayList<>();
        for (Event event : events) {
            createdTimestamps.add(new SelectArg(event.getCreatedTimestamp()));
        }
        DeleteBuilder<Event, Integer> deleteBuilder = quaberenOpenhelper.getEventDao().deleteBuilder();
        deleteBuilder.where().in("createdTimestamp", createdTimestamps);
        deleteBuilder.delete();
    }
}
