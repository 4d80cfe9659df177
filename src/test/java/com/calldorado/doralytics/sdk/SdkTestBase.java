/*
 * Runs SDK tests under Robolectric against a BackendStub on a loopback port. The server is started
 * on the first @Before and kept in static fields, and the SDK's config and stats URLs point to it
 * through system properties. Before each test the served config file is restored, the server's
 * maps and log are emptied, the SDK's enum singletons are wiped by reflection, and a callback that
 * records names is installed. settle and await poll while idling the main looper, so work the SDK
 * posts to the main thread runs on the test thread. Waits end in a failure that prints the server
 * log.
 */
package com.calldorado.doralytics.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import backend.BackendStub;

import com.calldorado.doralytics.sdk.base.ConfigManager;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.calldorado.doralytics.sdk.database.event.EventsMigrations;
import com.google.gson.JsonObject;

import database.DoraEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the SDK as an app would, against the stand-in backend on this machine. The Retrofit
 * clients read their base URL once, so one stub serves the whole run; each test starts from fresh
 * SDK state, fresh stub state and the config in stubs/config.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Must match the key the server was built with; any other x-api-key gets 401 on every call.
     */
    static final String API_KEY = "test-api-key";
    static final String APP_KEY = "test-app-key";

    /**
     * Static because JUnit builds a new instance for each test, while the server must outlive them
     * all.
     */
    static BackendStub stub;
    static Path configFile;

    /** The name of each DoraCallback call, in order. */
    final List<String> callbacks = new CopyOnWriteArrayList<>();
    Context context;

    @Before
    public void startFresh() throws Exception {
        if (stub == null) {
            configFile = Files.createTempFile("dora-config", ".json");
            stub = new BackendStub(API_KEY, configFile);
            // Port 0 lets the system choose a free port; the chosen one is returned.
            String url = "http://127.0.0.1:" + stub.start(0);
            System.setProperty("dora.config.url", url);
            System.setProperty("dora.stats.url", url);
        }
        // Undoes any config a previous test wrote through serve.
        Files.copy(Paths.get("stubs/config.json"), configFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        stub.clients.clear();
        stub.events.clear();
        stub.log.clear();
        resetSdk();
        context = RuntimeEnvironment.getApplication();
        // Replaced every test so that calls land in this instance's callbacks list.
        DoraSDK.messageCallback = new DoraSDK.DoraCallback() {
            public void onSdkNotInit() { callbacks.add("notInit"); }
            public void onMaxEventsPerTryExceeded() { callbacks.add("maxPerTry"); }
            public void onMaxEventsPerDayExceeded() { callbacks.add("maxPerDay"); }
            public void onMaxParamsSetExceeded() { callbacks.add("maxParams"); }
            public void onIllegalCharactersInParams() { callbacks.add("illegal"); }
        };
    }

    /** Waits for the work in flight, then forgets the process's state as a restart does. */
    @After
    public void endProcess() throws Exception {
        // Lets the requests a test started finish before the singletons are wiped.
        settle();
        resetSdk();
    }

    /** Waits until no request is in flight and the stub has heard nothing new for a while. */
    static void settle() throws Exception {
        SdkSettings settings = SdkSettings.INSTANCE;
        await("no request in flight", () -> !settings.uploadRunning && !settings.configRequestRunning);
        int seen;
        // Repeats 300 ms pauses until a whole pause passes with no new log line; a line arriving
        // mid-pause makes the sizes differ and forces another round. The main looper is idled each
        // round so posted work can trigger further requests.
        do {
            seen = stub.log.size();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } while (seen != stub.log.size());
    }

    /** Forgets everything the process held; preferences and files stay. */
    static void resetSdk() throws Exception {
        // Closed before the loop below nulls the field, which would otherwise drop the only
        // reference to an open database.
        if (EventsMigrations.INSTANCE.database != null)
            EventsMigrations.INSTANCE.database.close();
        for (Enum<?> singleton : new Enum<?>[]{SdkSettings.INSTANCE, ConfigManager.INSTANCE, EventsMigrations.INSTANCE}) {
            for (Field field : singleton.getDeclaringClass().getDeclaredFields()) {
                // Static fields are skipped, which also leaves the enum constants themselves
                // untouched.
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                Class<?> type = field.getType();
                field.setAccessible(true);
                // Booleans become false, ints 0, longs 0L, and every other field null, which
                // matches a fresh process.
                field.set(singleton, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null);
            }
        }
    }

    /** Waits for a condition that another thread or the main looper brings about. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 15 seconds from the first call, checked after each 20 ms pause.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // Idles the main looper before each check, so main-thread callbacks such as config
            // ready can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for: " + what + "; stub saw " + stub.log);
            Thread.sleep(20);
        }
    }

    void awaitLog(String part) throws InterruptedException {
        await("a stub line with '" + part + "'", () -> logCount(part) > 0);
    }

    int logCount(String part) {
        synchronized (stub.log) {
            // Streaming iterates the list, so it must hold the list's lock against the server
            // threads that add lines.
            return (int) stub.log.stream().filter(line -> line.contains(part)).count();
        }
    }

    SharedPreferences sdkPreferences() {
        // The tests read the SDK's stored config version and last request time from this
        // preferences file.
        return context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE);
    }

    List<JsonObject> uploaded() {
        // Events are keyed by the SDK's current clientKey; gives an empty list, never null, when
        // nothing was uploaded.
        List<JsonObject> events = stub.events.get(SdkSettings.INSTANCE.clientKey);
        return events == null ? Collections.emptyList() : events;
    }

    /** Room refuses the main thread, which the test runs on. */
    static <T> T offMain(Callable<T> work) throws Exception {
        // get blocks until the work ends on a fresh single-thread executor; an exception from the
        // work arrives wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    static List<DoraEvent> storedEvents() {
        try {
            return offMain(() -> EventsMigrations.INSTANCE.database.getEventDao().getEvents());
        } catch (Exception e) {
            // Turns any failure into an AssertionError so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Takes keys and values in turn: params("a", "1", "b", "2") gives {a=1, b=2}. It needs an even
     * count, since a trailing key without a value throws ArrayIndexOutOfBoundsException.
     */
    static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
