/*
 * Shares the open events database across the SDK and holds the 1-to-2 schema migration.
 */
package com.calldorado.doralytics.sdk.database.event;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Holds the open events database, and the migrations that bring an older one to version 2.
 */
public enum EventsMigrations {
    INSTANCE;

    public volatile EventsDBHolder database;

    /** Version 2 added the nullable config_version column. */
    public static final Migration MIGRATION = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Rows already stored get NULL in the new column, which the version-2 schema allows.
            db.execSQL("ALTER TABLE `dora_events` ADD COLUMN `config_version` TEXT");
        }
    };
}
