/*
 * Sets up the analytics SDK's shared state and then stores and uploads its events. init fills
 * SdkSettings.INSTANCE from saved preferences, builds the Room event database and starts config
 * loading. sendEvent and sendEvents build DoraEvent records on the calling thread. A fresh
 * single-thread executor then inserts them into the database and calls uploadStoredEvents, which
 * applies the daily and per-try limits, sends every stored event in one request and deletes them
 * after a successful response. Sending and addParam do nothing until init has set initialized, and
 * the uploadRunning flag keeps uploads from overlapping.
 */
package app.events;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.android.installreferrer.api.InstallReferrerClient;
import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.ConfigManager;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.calldorado.doralytics.sdk.database.event.EventsDBHolder;
import com.calldorado.doralytics.sdk.database.event.EventsMigrations;
import com.calldorado.doralytics.sdk.network.NetworkManager;

import database.DoraEvent;

import handshake.AnalyticsUtils;
import handshake.DataSyncListener;
import handshake.DefaultDataListener;
import handshake.InstallReferrerHandler;
import handshake.ReferrerManager;

import model.AppCredentials;
import model.PriceInfo;

import payload.PlatformModel;

import stats.StatsEvent;
import stats.StatsRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventSender {
    private static final String TAG = "EventSender";

    public static int counter;

    /**
     * Both synchronized and the initStarted flag keep the work to one run: later calls return at
     * once and get no callback. Only a null context reports onSdkNotInit.
     */
    public synchronized static void init(Context context, String apiKey, String appKey, @Nullable HashMap<String, String> extraParams, @NonNull DoraSDK.DoraCallback callback, @Nullable DoraSDK.DoraConfigCallback configCallback) {
        if (context == null) {
            callback.onSdkNotInit();
            return;
        }
        // The singletons below keep this context, so the application context is stored rather than
        // whatever context the caller passed.
        context = context.getApplicationContext();

        SdkSettings settings = SdkSettings.INSTANCE;
        // The flag is set before any other work, so a second call returns here even if this first
        // run throws further down.
        if (settings.initStarted)
            return;
        settings.initStarted = true;
        settings.apiKey = apiKey;
        settings.appKey = appKey;

        settings.preferences = context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE);
        // "0" marks that no key is saved yet; the first run creates a random UUID and saves it, so
        // the client key stays the same across launches.
        settings.clientKey = settings.preferences.getString("client_key", "0");

        if (settings.clientKey.equals("0")) {
            settings.clientKey = UUID.randomUUID().toString();
            settings.preferences.edit().putString("client_key", settings.clientKey).apply();
        }
        // These saved flags decide which referrer, advertiser-id and platform branch runs after
        // the database is built.
        settings.handshakeDone = settings.preferences.getBoolean("isHandshake", false);
        settings.shouldRequestReferrer = settings.preferences.getBoolean("shouldRequestReferrer", false);
        settings.shouldPatchReferrer = settings.preferences.getBoolean("shouldPatchReferrer", false);
        settings.shouldRequestAdvertiserId = settings.preferences.getBoolean("shouldRequestAdvertiserId", false);
        settings.shouldPatchAdvertiserId = settings.preferences.getBoolean("shouldPatchAdvertiserId", false);

        // The day number and daily count are restored so the 10000-events-per-day limit in
        // uploadStoredEvents holds across restarts.
        settings.lastSavedDayNr = settings.preferences.getInt("lastSavedDayNr", 0);
        settings.eventsToday = settings.preferences.getInt("numberOfEventsToday", 0);
        settings.configVersion = settings.preferences.getString("localConfigVersion", "0");
        settings.configRequestTime = settings.preferences.getLong("configRequestTime", 0L);


        settings.platformModel = new PlatformModel(context);
        settings.initialized = true;

        // The else belongs to the inner if. Global params are taken only before the handshake and
        // only up to 30 entries: with 31 entries onMaxParamsSetExceeded fires and settings.params
        // keeps its old value.
        if (extraParams != null && !settings.handshakeDone)
            if (extraParams.size() <= 30)
                settings.params = extraParams;
            else
                callback.onMaxParamsSetExceeded();

        // With fallbackToDestructiveMigration, Room rebuilds the database when it has no migration
        // path, which drops any events still stored.
        EventsMigrations.INSTANCE.database = Room.databaseBuilder(context, EventsDBHolder.class, "dora_events")
                .addMigrations(EventsMigrations.MIGRATION)
                .fallbackToDestructiveMigration().build();

        ConfigManager configManager = ConfigManager.INSTANCE;
        // The context and callback are set under the manager's lock before loadConfig(false), so
        // loading sees both.
        synchronized (configManager) {
            configManager.context = context;
            configManager.configCallback = configCallback;
            configManager.loadConfig(false);
        }

        // After the handshake, the referrer and advertiser id are each either fetched again or
        // patched, and the platform patch is checked on its own. Before the handshake a client is
        // created instead.
        if (settings.handshakeDone) {
            if (settings.shouldRequestReferrer) {
                DataSyncListener referrerListener = new DataSyncListener();
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(new InstallReferrerHandler(referrerClient, referrerListener));
            } else if (settings.isPatchEnabled(ReferrerManager.DataType.REFERRER))
                ReferrerManager.patchClient(ReferrerManager.DataType.REFERRER);
            if (settings.shouldRequestAdvertiserId)
                AnalyticsUtils.fetchAdvertiserId(context, new DefaultDataListener());
            else if (settings.isPatchEnabled(ReferrerManager.DataType.ADVERTISER_ID))
                ReferrerManager.patchClient(ReferrerManager.DataType.ADVERTISER_ID);
            if (settings.isPatchEnabled(ReferrerManager.DataType.PLATFORM))
                ReferrerManager.patchClient(ReferrerManager.DataType.PLATFORM);
        } else {
            ReferrerManager.createClient(context);
        }
        // Multiplying by 1000L keeps the sum in long. For example, 3600 seconds becomes 3,600,000
        // ms, so a new config is fetched only once that much time has passed since
        // configRequestTime. With the default 0 it is fetched on every init after that time.
        long configLifeMillis = ConfigManager.getInt("core", "minimum_config_life_seconds", 0) * 1000L;
        if (System.currentTimeMillis() > settings.configRequestTime + configLifeMillis) {
            ReferrerManager.fetchConfig();
        }
    }

    /**
     * The Event constructor merges the global params and the checked extraParams on the caller's
     * thread. The database write and upload run on a new executor, and shutdown still lets that
     * queued task finish.
     */
    public static void sendEvent(String eventName, String eventType, DoraEventValue value, int count, HashMap<String, String> extraParams, @NonNull DoraSDK.DoraCallback callback) {

        SdkSettings settings = SdkSettings.INSTANCE;
        if (!settings.initialized) {
            callback.onSdkNotInit();
            return;
        }
        ArrayList<Event> events = new ArrayList<>();
        events.add(new Event(eventName, eventType, value, count, extraParams));

        List<DoraEvent> doraEvents = AnalyticsUtils.buildEvents(settings, events);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveAndUploadEvent(doraEvents, callback));
        executor.shutdown();
    }

    /**
     * Works like sendEvent but takes Events the caller has already built, so one insert and one
     * upload cover the whole list.
     */
    public static void sendEvents(List<Event> eventList, @NonNull DoraSDK.DoraCallback callback) {
        SdkSettings settings = SdkSettings.INSTANCE;
        if (!settings.initialized) {
            callback.onSdkNotInit();
            return;
        }
        List<DoraEvent> doraEvents = AnalyticsUtils.buildEvents(settings, eventList);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveAndUploadEvents(doraEvents, callback));
        executor.shutdown();
    }

    /**
     * The checks run in order and the first failure decides the outcome; an empty or null key or
     * value is rejected without any callback. With 30 params already set, 31 > 30 rejects the call
     * even when the key exists and would only be replaced.
     */
    public static void addParam(String key, String value, @NonNull DoraSDK.DoraCallback callback) {
        boolean validParams = true;
        SdkSettings settings = SdkSettings.INSTANCE;

        if (!settings.initialized) {
            callback.onSdkNotInit();
            validParams = false;
        } else if (settings.params != null && settings.params.size() + 1 > 30) {
            callback.onMaxParamsSetExceeded();
            validParams = false;
        } else if (key == null || key.isEmpty() || value == null || value.isEmpty())
            validParams = false;
        else if (AnalyticsUtils.containsIllegalChars(key, value)) {
            callback.onIllegalCharactersInParams();
            validParams = false;
        }
        if (!validParams)
            return;

        if (settings.params == null)
            settings.params = new HashMap<>();
        // The map is written only when the key is new or its value differs.
        String val = settings.params.get(key);
        if (val == null || !val.equals(value))
            settings.params.put(key, value);
    }

    /**
     * uploadRunning allows only one upload at a time; every early return below clears it again.
     * All stored events are sent, but only the incoming ones count toward the daily limit.
     */
    public static synchronized void uploadStoredEvents(List<DoraEvent> eventsList, @NonNull DoraSDK.DoraCallback callback) {
        SdkSettings settings = SdkSettings.INSTANCE;
        EventsDBHolder db = EventsMigrations.INSTANCE.database;
        if (settings.uploadRunning)
            return;
        settings.uploadRunning = true;
        try {
            long current = System.currentTimeMillis();
            // Cleanup by the current time runs before the stored events are read for sending.
            db.getEventDao().deleteExpired(current);

            int incomingEventsCount = eventsList.size();
            boolean maxEventsPerDayLimitExceeded = false;

            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
            // Days are compared by DAY_OF_YEAR. On a new day, such as stored 40 and now 41, the
            // count resets and this batch is not checked. On the same day, 9990 already sent plus
            // 11 incoming gives 10001 > 10000, so the batch is refused.
            if (currentDay != settings.lastSavedDayNr) { // if it's a new day
                settings.lastSavedDayNr = currentDay;
                settings.preferences.edit().putInt("lastSavedDayNr", currentDay).apply();
                settings.eventsToday = 0;
                settings.preferences.edit().putInt("numberOfEventsToday", 0).apply();
            } else {
                maxEventsPerDayLimitExceeded = incomingEventsCount + settings.eventsToday > 10000;
            }

            if (maxEventsPerDayLimitExceeded) {
                settings.uploadRunning = false;
                callback.onMaxEventsPerDayExceeded();
                return;
            }

            // More than 50 incoming events refuses the try. They were inserted before this call,
            // so they stay stored and go out with a later upload.
            if (eventsList.size() > 50) {
                settings.uploadRunning = false;
                callback.onMaxEventsPerTryExceeded();
                return;
            }

            List<DoraEvent> events = db.getEventDao().getEvents();
            // With nothing stored the flag is cleared and the daily count stays as it is.
            if (events.size() == 0) {
                settings.uploadRunning = false;
                return;
            }
            // Only the incoming events are counted, and the count is saved before the request
            // runs, so it still counts if the send later fails.
            settings.eventsToday += eventsList.size();
            settings.preferences.edit().putInt("numberOfEventsToday", settings.eventsToday).apply();
            ArrayList<StatsEvent> statsEvents = new ArrayList<>();

            for (DoraEvent dbEvent : events) {
                StatsEvent statsEvent = new StatsEvent(dbEvent.eventName, dbEvent.eventType, dbEvent.uuid, dbEvent.eventId, dbEvent.count, dbEvent.timeStamp);
                if (dbEvent.configVersion != null && !dbEvent.configVersion.equals("0"))
                    statsEvent.setClientConfigVersion(dbEvent.configVersion);
                HashMap<String, String> customParams = null;

                // stored params are parsed back from their "key":"value" string form
                if (dbEvent.individualCustomParams != null) {
                    // A string shorter than three characters is skipped so the substring range
                    // stays valid. Entries without a ":" separator are dropped.
                    if (!dbEvent.individualCustomParams.isEmpty() && dbEvent.individualCustomParams.length() >= 3) {
                        customParams = new HashMap<>();
                        String customParamsString = dbEvent.individualCustomParams.substring(1, dbEvent.individualCustomParams.length() - 2);
                        String[] split = customParamsString.split("\",\"");

                        if (split.length > 0)
                            for (String oneCustomParam : split) {
                                String[] keyValuePair = oneCustomParam.split("\":\"");
                                if (keyValuePair.length > 1)
                                    customParams.put(keyValuePair[0], keyValuePair[1]);
                            }
                    }
                    if (customParams != null && !customParams.isEmpty())
                        statsEvent.setCustomParams(customParams);
                }
                // A value is attached only when the micros are non-zero and a currency is present,
                // so an event worth 0 is sent with no value.
                if(dbEvent.valueMicros != 0 && dbEvent.currencyCode != null)
                    statsEvent.setEventValueModel(new PriceInfo(dbEvent.valueMicros, dbEvent.currencyCode));
                statsEvents.add(statsEvent);
            }

            // The request holds every stored event, not only the incoming ones. The response is
            // handled on a new executor thread, and isErrorReport is checked against the incoming
            // list.
            NetworkManager.INSTANCE.api.sendEvent(settings.apiKey, new StatsRequest(new AppCredentials(), statsEvents)).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> handleResponse(response, db, events, SdkSettings.INSTANCE, isErrorReport(eventsList)));
                    executor.shutdown();
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    // After a network failure nothing is deleted, so the events stay stored for
                    // the next upload; only the flag is cleared.
                    SdkSettings.INSTANCE.uploadRunning = false;
                }
            });
        } catch (RuntimeException e) {
            // A failed try clears the flag too, so later uploads are not blocked.
            settings.uploadRunning = false;
            throw e;
        }
    }

    /**
     * Inserting before uploading means the events survive an upload that is refused or fails. Any
     * exception from either step is reported through sendErrorEvent.
     */
    public static void saveAndUploadEvents(List<DoraEvent> events, DoraSDK.DoraCallback callback) {
        try {
            EventsMigrations.INSTANCE.database.getEventDao().insertEvents(events);
            uploadStoredEvents(events, callback);
        } catch (Exception e) {
            e.printStackTrace();
            DoraSDK.sendErrorEvent("DORA_ERROR", TAG, "send events, saving events in DB and sending", e);
        }
    }

    /**
     * Same as saveAndUploadEvents, except that a failure of the error report itself is only
     * printed.
     */
    public static void saveAndUploadEvent(List<DoraEvent> events, DoraSDK.DoraCallback callback) {
        try {
            EventsMigrations.INSTANCE.database.getEventDao().insertEvents(events);
            uploadStoredEvents(events, callback);

        } catch (Exception e) {
            e.printStackTrace();
            if (!isErrorReport(events))
                DoraSDK.sendErrorEvent("DORA_ERROR", TAG, "send event, saving event in DB and sending", e);
        }
    }

    /**
     * True for the one event that sendErrorEvent sends. Its own failure is only printed, so a
     * lasting database fault cannot loop back through sendErrorEvent.
     */
    private static boolean isErrorReport(List<DoraEvent> events) {
        return events.size() == 1 && "caught_error".equals(events.get(0).eventName);
    }

    /**
     * Only the list that was sent is deleted, and only on a successful response. Events stored
     * after the read stay for the next upload, and the flag is cleared whether the delete succeeds
     * or throws.
     */
    private static void handleResponse(Response<Void> response, EventsDBHolder db, List<DoraEvent> events, SdkSettings settings, boolean errorReport) {
        try {
            if (response.isSuccessful())
                db.getEventDao().deleteEvents(events);
            settings.uploadRunning = false;
        } catch (Exception e) {
            settings.uploadRunning = false;
            e.printStackTrace();
            if (!errorReport)
                DoraSDK.sendErrorEvent("DORA_ERROR", TAG, "retrofit, send event response", e);
        }
    }
}
