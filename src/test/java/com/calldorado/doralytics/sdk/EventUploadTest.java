/*
 * Checks the event queue end to end: each send call stores rows, uploads them and deletes them
 * after success. A refused upload, a failing delete, the per-try and per-day limits and expired
 * rows each leave the right rows behind. Most tests wait for uploadRunning to clear between sends,
 * so each send starts an upload of its own and the upload order is known. The last test writes a
 * version-1 database file by hand to check the migration.
 */
package com.calldorado.doralytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.events.Event;

import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.calldorado.doralytics.sdk.database.event.EventsMigrations;
import com.google.gson.JsonObject;

import database.DoraEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class EventUploadTest extends SdkTestBase {

    /**
     * count events named prefix0 onward, of type "batch", counted once, with no value or params.
     */
    private static List<Event> events(String prefix, int count) {
        List<Event> list = new ArrayList<>();
        for (int i = 0; i < count; i++)
            list.add(new Event(prefix + i, "batch", null, 1, null));
        return list;
    }

    private List<String> uploadedNames() {
        synchronized (uploaded()) {
            return uploaded().stream().map(event -> event.get("name").getAsString()).collect(Collectors.toList());
        }
    }

    private void awaitUploaded(int count) throws Exception {
        // At least, since a later upload may already have added more.
        await(count + " events uploaded", () -> uploaded().size() >= count);
    }

    private void awaitUploadDone() throws Exception {
        // Waiting for the upload to end lets the next send start an upload of its own.
        await("upload finished", () -> !SdkSettings.INSTANCE.uploadRunning);
    }

    @Test
    public void everySendCallStoresAndUploadsItsEvents() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        DoraEventValue price = new DoraEventValue(1990000, "EUR");
        Runnable[] sends = {
                () -> DoraSDK.sendEvent("e1", "t"),
                () -> DoraSDK.sendEvent("e2", "t", 3),
                () -> DoraSDK.sendEvent("e3", "t", price),
                () -> DoraSDK.sendEvent("e4", "t", price, 2),
                () -> DoraSDK.sendEvent("e5", "t", params("k", "5")),
                () -> DoraSDK.sendEvent("e6", "t", 4, params("k", "6")),
                () -> DoraSDK.sendEvent("e7", "t", price, params("k", "7")),
                () -> DoraSDK.sendEvent("e8", "t", price, 5, params("k", "8")),
                () -> DoraSDK.sendEvents(events("b", 2)),
                () -> DoraSDK.sendErrorEvent("DORA_ERROR", "Tag", "doing it", new IllegalStateException("boom")),
        };
        for (int i = 0; i < sends.length; i++) {
            sends[i].run();
            // Running totals: sends 0 to 7 add one event each, the batch at 8 adds two (10) and
            // the error report at 9 adds one (11).
            awaitUploaded(i == 8 ? 10 : i == 9 ? 11 : i + 1);
            awaitUploadDone();
        }
        assertEquals(Arrays.asList("e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "b0", "b1", "caught_error"), uploadedNames());
        assertEquals(10, logCount("(app key " + APP_KEY + ")"));

        // Index 7 is e8, the send that uses every argument.
        JsonObject e8 = uploaded().get(7);
        assertEquals("t", e8.get("type").getAsString());
        assertEquals(5, e8.get("count").getAsInt());
        assertTrue(e8.get("event_sequence_number").getAsInt() > 0);
        // The timestamp is the sending time, within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - e8.get("timestamp").getAsLong()) < 60_000);
        assertEquals(36, e8.get("event_id").getAsString().length());
        assertEquals(1990000, e8.getAsJsonObject("event_value").get("value_micros").getAsLong());
        assertEquals("EUR", e8.getAsJsonObject("event_value").get("currency_code").getAsString());
        assertEquals("8", e8.getAsJsonObject("custom_params").get("k").getAsString());
        assertEquals(3, uploaded().get(1).get("count").getAsInt());
        // e1 had neither value nor params, so both keys are left out of its JSON.
        assertFalse(uploaded().get(0).has("event_value") || uploaded().get(0).has("custom_params"));

        JsonObject error = uploaded().get(10);
        assertEquals("DORA_ERROR", error.get("type").getAsString());
        // The message joins tag, action and the exception's text with ", ".
        assertEquals("Tag, doing it, java.lang.IllegalStateException: boom",
                error.getAsJsonObject("custom_params").get("message").getAsString());
        await("rows deleted", () -> storedEvents().isEmpty());
    }

    @Test
    public void aRefusedUploadKeepsItsRowsForTheNextOne() throws Exception {
        // The backend refuses this key: the upload fails and its row stays stored.
        DoraSDK.init(context, "wrong-key", APP_KEY);
        DoraSDK.sendEvent("first", "t");
        awaitLog("POST /v1/stats: refused, wrong x-api-key");
        awaitUploadDone();
        assertEquals(1, storedEvents().size());
        endProcess();

        DoraSDK.init(context, API_KEY, APP_KEY);
        DoraSDK.sendEvent("second", "t");
        awaitUploaded(2);
        // The kept row goes first, in the next start's upload together with the new event.
        assertEquals(Arrays.asList("first", "second"), uploadedNames());
        await("rows deleted", () -> storedEvents().isEmpty());
    }

    private static void execSql(String sql) throws Exception {
        // Runs off the main thread, as the other database calls in these tests do.
        offMain(() -> {
            EventsMigrations.INSTANCE.database.getOpenHelper().getWritableDatabase().execSQL(sql);
            return null;
        });
    }

    @Test
    public void aLastingDeleteFaultIsReportedOnceAndBlocksNoLaterUpload() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        // The trigger makes every delete fail, so uploaded rows stay and the failure is reported
        // as a caught_error event.
        execSql("CREATE TRIGGER refuse_delete BEFORE DELETE ON dora_events BEGIN SELECT RAISE(ABORT, 'disk fault'); END");
        DoraSDK.sendEvent("first", "t");
        // The failed delete is reported once; the report's own failed delete is only printed.
        awaitLog("[first, caught_error]");
        Thread.sleep(1000);
        awaitUploadDone();
        // Only two uploads: the report's own failed delete raises no further report.
        assertEquals(2, logCount("POST /v1/stats"));

        execSql("DROP TRIGGER refuse_delete");
        DoraSDK.sendEvent("later", "t");
        // Nothing was deleted earlier, so the third upload carries all three rows.
        awaitLog("[first, caught_error, later]");
        await("rows deleted", () -> storedEvents().isEmpty());
    }

    @Test
    public void moreThanFiftyEventsInOneTryAreKeptButNotSent() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        // 51 is over the limit of fifty per try: the rows are kept and nothing is uploaded.
        DoraSDK.sendEvents(events("b", 51));
        await("callback", () -> callbacks.contains("maxPerTry"));
        assertEquals(51, storedEvents().size());
        assertEquals(0, logCount("/v1/stats"));
    }

    @Test
    public void theDailyLimitCountsTheIncomingEvents() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Today's counter is preset, as if earlier events had used it up to 9,990.
        sdkPreferences().edit().putInt("lastSavedDayNr", today).putInt("numberOfEventsToday", 9990).commit();
        DoraSDK.init(context, API_KEY, APP_KEY);

        // 9,990 + 11 = 10,001 is over the limit, so this batch is kept but not sent.
        DoraSDK.sendEvents(events("over", 11));
        await("callback", () -> callbacks.contains("maxPerDay"));
        awaitUploadDone();
        assertEquals(0, logCount("/v1/stats"));

        // 9,990 + 10 is not more than 10,000: the batch goes, with the rows kept before.
        DoraSDK.sendEvents(events("ok", 10));
        // The 11 kept rows plus the 10 new ones.
        awaitUploaded(21);
        assertEquals(Collections.singletonList("maxPerDay"), callbacks);
        await("counter saved", () -> sdkPreferences().getInt("numberOfEventsToday", 0) == 10000);
    }

    @Test
    public void anExpiredRowIsNeverSent() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        DoraEvent expired = new DoraEvent();
        expired.eventName = "expired";
        // Expired a second ago and inserted straight through the DAO, bypassing the send calls.
        expired.expiryDate = System.currentTimeMillis() - 1000;
        offMain(() -> {
            EventsMigrations.INSTANCE.database.getEventDao().insertEvents(Collections.singletonList(expired));
            return null;
        });

        DoraSDK.sendEvent("fresh", "t");
        awaitUploaded(1);
        awaitUploadDone();
        assertEquals(Collections.singletonList("fresh"), uploadedNames());
        // The expired row was deleted without being sent, and the fresh one after its upload.
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void aVersionOneDatabaseIsMigratedWithItsRows() throws Exception {
        // Builds a version-1 file at the path the SDK's database opens: the same table without
        // config_version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dora_events"), null);
        old.execSQL("CREATE TABLE `dora_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expiry_date` INTEGER NOT NULL, `name` TEXT, `type` TEXT, `value_micros` INTEGER NOT NULL, `currency_code` TEXT, `count` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `uuid` TEXT, `individual_custom_params` TEXT)");
        ContentValues row = new ContentValues();
        row.put("expiry_date", System.currentTimeMillis() + 60_000);
        row.put("name", "from_v1");
        row.put("value_micros", 0);
        row.put("count", 1);
        row.put("time_stamp", System.currentTimeMillis());
        old.insert("dora_events", null, row);
        // Version 1 makes Room run the 1-to-2 migration on open.
        old.setVersion(1);
        old.close();

        DoraSDK.init(context, API_KEY, APP_KEY);
        DoraSDK.sendEvent("after", "t");
        awaitUploaded(2);
        // The row from the old file survives the migration and goes out before the new event.
        assertEquals(Arrays.asList("from_v1", "after"), uploadedNames());
    }
}
