/*
 * Declares how Event records are saved, listed, wiped and removed in batches. Each operation may
 * fail with SQLException.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.model.Event;

import java.sql.SQLException;
import java.util.List;

public interface EventRepository {
    void save(Event event) throws SQLException;

    List<Event> getEvents() throws SQLException;
    
    void clearLocalEvents() throws SQLException;

    void removeEvents(List<Event> events) throws SQLException;
}
