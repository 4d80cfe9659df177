/*
 * Declares the Room database of queued DoraEvent rows at schema version 2, with its one DAO; Room
 * supplies the concrete subclass.
 */
package com.calldorado.doralytics.sdk.database.event;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import database.DoraEvent;
import database.EventDao;

/**
 * The Room database that queues events until they are uploaded. Room's builder loads
 * EventsDBHolder_Impl beside it.
 */
@Database(entities = {DoraEvent.class}, version = 2, exportSchema = false)
public abstract class EventsDBHolder extends RoomDatabase {
    public abstract EventDao getEventDao();
}
