/*
 * Implements EventDao for DoraEvent rows. It inserts batches, deletes rows by id, purges rows
 * whose expiry is older than a given timestamp, and reads the 200 lowest-id rows. Each write runs
 * inside a transaction that is ended in a finally block, so a thrown exception leaves the batch
 * uncommitted. The delete-expired statement is shared, and it is acquired and released on every
 * call.
 */
package database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<DoraEvent> __insertionAdapterOfDoraEvent;

  public final EntityDeletionOrUpdateAdapter<DoraEvent> __deletionAdapterOfDoraEvent;

  // Reused across calls to deleteExpired; only one caller may hold it between acquire and release.
  public final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDoraEvent = new EntityInsertionAdapter<DoraEvent>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a conflicting row instead of failing the batch. nullif(?, 0) turns
        // eventId 0 into NULL so SQLite assigns the next id. For example, a fresh event with
        // eventId 0 gets a new id, while an event whose id already exists is silently dropped.
        return "INSERT OR IGNORE INTO `dora_events` (`id`,`expiry_date`,`name`,`type`,`value_micros`,`currency_code`,`count`,`time_stamp`,`uuid`,`individual_custom_params`,`config_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoraEvent value) {
        // Placeholder indexes 1 to 11 follow the column order in the INSERT text; adding or
        // reordering a column requires renumbering every bind below.
        stmt.bindLong(1, value.eventId);
        stmt.bindLong(2, value.expiryDate);
        // Nullable String fields are bound with bindNull, because bindString does not take null;
        // primitive fields such as expiryDate and count need no null branch.
        if (value.eventName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventName);
        }
        if (value.eventType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventType);
        }
        stmt.bindLong(5, value.valueMicros);
        if (value.currencyCode == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.currencyCode);
        }
        stmt.bindLong(7, value.count);
        stmt.bindLong(8, value.timeStamp);
        if (value.uuid == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.uuid);
        }
        if (value.individualCustomParams == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.individualCustomParams);
        }
        if (value.configVersion == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.configVersion);
        }
      }
    };
    // Deletes match on id alone, so events passed to deleteEvents must carry the id they were read
    // with; other fields are ignored.
    this.__deletionAdapterOfDoraEvent = new EntityDeletionOrUpdateAdapter<DoraEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `dora_events` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoraEvent value) {
        stmt.bindLong(1, value.eventId);
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict: a row whose expiry_date equals the passed timestamp is kept,
        // and one with a smaller value is removed.
        final String _query = "DELETE FROM dora_events WHERE expiry_date < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertEvents(List<DoraEvent> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All events in the list are inserted under the one transaction opened above, so the whole
      // list is committed together or not at all.
      __insertionAdapterOfDoraEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEvents(List<DoraEvent> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id-based delete once per element; an id no longer in the table simply affects no
      // row.
      __deletionAdapterOfDoraEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteExpired(long currentTimeStamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
    int _argIndex = 1;
    // The timestamp is compared as a raw number, so it must use the same unit as the stored
    // expiry_date values.
    _stmt.bindLong(_argIndex, currentTimeStamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after the transaction ends, so the shared statement is returned even when
      // the delete throws.
      __preparedStmtOfDeleteExpired.release(_stmt);
    }
  }

  @Override
  public List<DoraEvent> getEvents() {
    // Returns at most 200 rows, oldest id first. With 450 stored rows, ids beyond the first 200
    // are returned only after earlier rows are deleted and the query is run again.
    final String _sql = "SELECT * FROM dora_events ORDER BY id ASC LIMIT 200";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once before the loop; a missing column throws
      // instead of reading the wrong data.
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry_date");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfValueMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "value_micros");
      final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfIndividualCustomParams = CursorUtil.getColumnIndexOrThrow(_cursor, "individual_custom_params");
      final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_version");
      final List<DoraEvent> _result = new ArrayList<DoraEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DoraEvent _item;
        // Construction generates a random uuid, which is overwritten from the uuid column just
        // below.
        _item = new DoraEvent();
        _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
        _item.expiryDate = _cursor.getLong(_cursorIndexOfExpiryDate);
        if (_cursor.isNull(_cursorIndexOfEventName)) {
          _item.eventName = null;
        } else {
          _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        }
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _item.eventType = null;
        } else {
          _item.eventType = _cursor.getString(_cursorIndexOfEventType);
        }
        _item.valueMicros = _cursor.getLong(_cursorIndexOfValueMicros);
        if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
          _item.currencyCode = null;
        } else {
          _item.currencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        }
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.timeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfIndividualCustomParams)) {
          _item.individualCustomParams = null;
        } else {
          _item.individualCustomParams = _cursor.getString(_cursorIndexOfIndividualCustomParams);
        }
        if (_cursor.isNull(_cursorIndexOfConfigVersion)) {
          _item.configVersion = null;
        } else {
          _item.configVersion = _cursor.getString(_cursorIndexOfConfigVersion);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query object happen even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
