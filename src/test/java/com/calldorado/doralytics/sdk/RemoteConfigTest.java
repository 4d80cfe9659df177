/*
 * Checks the SDK's remote config cycle against the local backend server: the first fetch is stored
 * and read through typed lookups, lookups fall back to defaults, incomplete answers leave the
 * stored config alone, and a restart fetches again only once the stored config is older than its
 * minimum life. The helpers share one order. start passes a callback that counts config-ready
 * notifications in configReady. serve rewrites the file the server reads. updateAndAwaitAnswer
 * asks for a fetch and waits for the server to log one more config request. Assertions compare
 * counts taken before and after each step, because the log and the counter grow for the whole
 * test.
 */
package com.calldorado.doralytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RemoteConfigTest extends SdkTestBase {

    /**
     * Incremented by the callback given to init; a test saves its value and compares later to
     * prove whether an answer fired a notification.
     */
    private final AtomicInteger configReady = new AtomicInteger();

    private void start() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY, null, configReady::incrementAndGet);
    }

    private void startAndAwaitConfig() throws Exception {
        start();
        await("config ready", () -> configReady.get() > 0);
        // Waits until the request has finished and the log is quiet, so later log counts start
        // from a stable base.
        settle();
    }

    private void serve(String json) throws Exception {
        // The server reads this file again for every config request, so the next fetch gets this
        // JSON with no restart.
        Files.writeString(configFile, json);
    }

    private void updateAndAwaitAnswer() throws Exception {
        // Settles first so that a request already in flight is not mistaken for the answer to this
        // update, then takes the baseline count.
        settle();
        int requests = logCount("GET /config/");
        DoraSDK.updateConfigs();
        await("config answered", () -> logCount("GET /config/") > requests);
        settle();
    }

    @Test
    public void theServedConfigIsStoredAndRead() throws Exception {
        startAndAwaitConfig();
        // "had 0" is the currentkey query value the server logged for the first request.
        assertTrue(logCount("served version 2026-12-01 (app key " + APP_KEY + ", had 0)") > 0);
        assertEquals(45, DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        assertTrue(DoraSDK.getConfigValue("core", "upload_enabled", false));
        // 3000000000 is beyond int range, so this needs the long overload to parse the stored
        // string.
        assertEquals(3000000000L, DoraSDK.getConfigValue("ads", "max_daily", 0L));
        assertEquals("Hello", DoraSDK.getConfigValue("ads", "banner_text", "none"));
        HashMap<String, String> ads = new HashMap<>();
        ads.put("interval_seconds", "45");
        ads.put("max_daily", "3000000000");
        ads.put("banner_text", "Hello");
        // The group map holds the raw strings of one group only; keys of other groups such as core
        // do not appear.
        assertEquals(ads, DoraSDK.getConfigGroupMap("ads"));

        // The stored version is sent back; the server has nothing newer.
        int notModified = logCount("204, version 2026-12-01 is current");
        // Saved so the check below can show that a 204 answer fires no config-ready notification.
        int ready = configReady.get();
        updateAndAwaitAnswer();
        assertEquals(notModified + 1, logCount("204, version 2026-12-01 is current"));
        assertEquals(45, DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        assertEquals(ready, configReady.get());
    }

    @Test
    public void missingValuesAndUnreadableOnesGiveTheDefault() throws Exception {
        startAndAwaitConfig();
        assertEquals(7, DoraSDK.getConfigValue("nope", "interval_seconds", 7));
        assertEquals(7, DoraSDK.getConfigValue("ads", "nope", 7));
        // banner_text holds "Hello", which does not parse as a number, so the default 7 comes
        // back.
        assertEquals(7, DoraSDK.getConfigValue("ads", "banner_text", 7));
        // Returns true, the default, rather than the false a plain boolean parse of "Hello" would
        // give.
        assertTrue(DoraSDK.getConfigValue("ads", "banner_text", true));
        assertEquals(7L, DoraSDK.getConfigValue("ads", "banner_text", 7L));
        assertEquals("d", DoraSDK.getConfigValue("nope", "x", "d"));
        assertTrue(DoraSDK.getConfigGroupMap("nope").isEmpty());
    }

    @Test
    public void anAnswerWithoutVersionOrContentKeepsTheStoredConfig() throws Exception {
        startAndAwaitConfig();
        int ready = configReady.get();

        // This answer has no version, and the next one has a version but empty content; neither
        // may replace the stored values or version, or fire the callback.
        serve("{\"content\": {\"ads\": {\"interval_seconds\": \"99\"}}}");
        updateAndAwaitAnswer();
        serve("{\"version\": {\"key\": \"v2\"}, \"content\": {}}");
        updateAndAwaitAnswer();
        assertEquals(ready, configReady.get());
        assertEquals(45, DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        assertEquals("2026-12-01", sdkPreferences().getString("localConfigVersion", null));

        // A full answer replaces the groups: ones it lacks are gone.
        serve("{\"version\": {\"key\": \"v3\"}, \"content\": {\"ads\": {\"interval_seconds\": \"99\"}}}");
        updateAndAwaitAnswer();
        assertEquals(99, DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        assertFalse(DoraSDK.getConfigValue("core", "upload_enabled", false));
        assertEquals("v3", sdkPreferences().getString("localConfigVersion", null));
        // Only the v3 answer counts as new config, so exactly one more notification.
        assertEquals(ready + 1, configReady.get());
    }

    @Test
    public void aRestartReadsTheStoredConfigAndFetchesOnlyWhenItIsOld() throws Exception {
        startAndAwaitConfig();
        // Clears in-memory SDK state but keeps preferences, and clearing the log makes the count
        // below cover only the restart.
        endProcess();
        stub.log.clear();

        // minimum_config_life_seconds is 3600 and the last request was just now.
        start();
        // Read at once after start with no wait, so the value comes from what the earlier run
        // stored.
        assertEquals(45, DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        endProcess();
        assertEquals(0, logCount("GET /config/"));

        // 3_601_000 ms is 3601 s, one second past the 3600 s life. commit writes synchronously, so
        // start sees the older time.
        long hourAndASecondAgo = System.currentTimeMillis() - 3_601_000;
        sdkPreferences().edit().putLong("configRequestTime", hourAndASecondAgo).commit();
        start();
        awaitLog("GET /config/");
    }
}
