/*
 * Declares the event queue's operations: insert rows, delete given rows, drop expired ones and
 * read the oldest batch; EventDaoImpl runs them.
 */
package database;

import java.util.List;

/**
 * Access to the dora_events table; EventDaoImpl implements it.
 */
public interface EventDao {
    void insertEvents(List<DoraEvent> events);

    void deleteEvents(List<DoraEvent> events);

    /** Deletes the events whose expiry date lies before the given time in milliseconds. */
    void deleteExpired(long currentTimeStamp);

    /** The oldest stored events, at most 200. */
    List<DoraEvent> getEvents();
}
