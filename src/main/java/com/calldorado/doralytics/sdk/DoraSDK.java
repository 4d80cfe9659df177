package com.calldorado.doralytics.sdk;

import android.content.Context;
import android.util.Log;

import app.events.Event;
import app.events.EventSender;

import com.calldorado.doralytics.sdk.base.ConfigManager;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.base.SdkSettings;

import handshake.AnalyticsUtils;
import handshake.ReferrerManager;

import java.util.HashMap;
import java.util.List;

/**
 * Static entry point for clients. Every public method catches Exception, so a failure inside the
 * SDK never reaches the host app; most catches also report the failure through sendErrorEvent.
 */
public class DoraSDK {
    private static final String TAG = "DoraSDK";

    /**
     * Interface that allows the sdk to create callback to the client
     * */
    public interface DoraCallback {
        void onSdkNotInit();
        void onMaxEventsPerTryExceeded();
        void onMaxEventsPerDayExceeded();
        void onMaxParamsSetExceeded();
        void onIllegalCharactersInParams();
    }

    public interface DoraConfigCallback {
        void onConfigReady();
    }

    /**
     * The default callback only logs. The field is public and not final, so a client may replace
     * it. Each method reads the field at call time, so a replacement takes effect on the next
     * call.
     */
    public static DoraCallback messageCallback = new DoraCallback() {
        /**
         * debug message function that can be overridden by the client to log messages sent by the sdk
         * */
        @Override
        public void onSdkNotInit() {
            Log.e("Doralytics", "Doralytics SDK was not properly initialized");
        }

        @Override
        public void onMaxEventsPerTryExceeded() {
            Log.e("Doralytics", "The maximum events per send is exceeded");
        }

        @Override
        public void onMaxEventsPerDayExceeded() {
            Log.e("Doralytics", "The maximum events per day is exceeded");
        }

        @Override
        public void onMaxParamsSetExceeded() {
            Log.e("Doralytics", "Exceeded maximum number of parameters that can be set");
        }

        @Override
        public void onIllegalCharactersInParams() {
            Log.e("Doralytics", "Params contain illegal characters or null, they will not be saved");
        }
    };

    /**
     * Public api that initializes the Doralytics SDK
     * @param context needed as a reference
     * @param apiToken needed for initialization
     * @param appKey needed for initialization
     * */
    public static void init(Context context, String apiToken, String appKey, DoraConfigCallback configCallback) {
        // Failures during init are only printed and not sent through sendErrorEvent, unlike the
        // other entry points. This overload passes no custom init params.
        try {
            EventSender.init(context, apiToken, appKey, null,messageCallback, configCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public api that initializes the Doralytics SDK
     * @param context needed as a reference
     * @param apiToken needed for initialization
     * @param appKey needed for initialization
     * @param customInitParams Key value hashmap to allow the user initialize any params to be sent with all events sent by the sdk
     * */
    public static void init(Context context, String apiToken, String appKey, HashMap<String, String> customInitParams, DoraConfigCallback configCallback) {
        try {
            // customInitParams are handed to EventSender.init as they are; they are not run
            // through the count and character filters that setCustomParams applies.
            EventSender.init(context, apiToken, appKey, customInitParams,messageCallback, configCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public api that initializes the Doralytics SDK
     * @param context needed as a reference
     * @param apiToken needed for initialization
     * @param appKey needed for initialization
     * */
    public static void init(Context context, String apiToken, String appKey) {
        try {
            // With a null config callback the caller gets no signal when config is ready.
            EventSender.init(context, apiToken, appKey, null,messageCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a hashmap of params that will be sent at each event
     * @param customParamsMap to be set
     * */
    public static void setCustomParams(HashMap<String, String> customParamsMap) {
        try {
            SdkSettings settings = SdkSettings.INSTANCE;
            // A map over the allowed count is rejected whole and nothing from it is stored. Only a
            // map that passes the count check is filtered.
            if (!AnalyticsUtils.validateParamCount(customParamsMap, messageCallback))return;
            AnalyticsUtils.removeEmptyParams(customParamsMap);
            AnalyticsUtils.removeIllegalParams(customParamsMap, messageCallback);
            // Filtering runs before this check, so a map emptied by filtering leaves
            // settings.params as it was, possibly still null.
            if (customParamsMap.size() > 0) {
                // params is created on first use. putAll merges, so keys set earlier are kept and
                // equal keys take the new value.
                if ( settings.params == null)  settings.params = new HashMap<>();
                settings.params.putAll(customParamsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "set custom param hashmap", e);
        }
    }

    /**
     * Sets a single param that will be sent at each event
     * @param key the key of the param
     * @param value the value of the param
     * */
    public static void setCustomParam(String key, String value) {
        try {
            // A single pair skips the map filters above; its checks are left to
            // EventSender.addParam.
            EventSender.addParam(key, value, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "set custom param key value", e);
        }
    }

    /**
     * this public method logs an event with a name, type and value along with the default params
     * @param name the name of the event
     * @param type the type of the event
     * @param value the DoraEventValue with all the info about the value of the event
     * @param valueCount the count of the events to be logged, for example we might have noticed x times that the same event was fired and wish to avoid flooding the api
     *  */
    public static void sendEvent(String name, String type, DoraEventValue value, int valueCount) {
        try {
            // valueCount lets one stored event stand for many occurrences, e.g. 5 identical events
            // sent once with valueCount 5. Overloads without a count pass 1.
            EventSender.sendEvent(name, type, value, valueCount, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    /**
     * this public method logs an event with a name, type and value along with the default params
     * @param name the name of the event
     * @param type the type of the event
     * @param value the DoraEventValue with all the info about the value of the event
     *  */
    public static void sendEvent(String name, String type, DoraEventValue value) {
        try {
            EventSender.sendEvent(name, type, value, 1, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name and a type along with the default params
     * @param name the name of the event
     * @param type the type of the event
     *  */
    public static void sendEvent(String name, String type) {
        try {
            // A null value means the event carries no value or currency.
            EventSender.sendEvent(name, type, null, 1, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name, type and count along with the default params
     * @param name the name of the event
     * @param type the type of the event
     * @param valueCount the count of the events to be logged, for example we might have noticed x times that the same event was fired and wish to avoid flooding the api
     *  */
    public static void sendEvent(String name, String type, int valueCount) {
        try {
            EventSender.sendEvent(name, type, null, valueCount, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name and type along with the default params and the custom params passed
     * @param name the name of the event
     * @param type the type of the event
     * @param paramMap a hashmap with custom params to be sent along with the event and the default params
     *  */
    public static void sendEvent(String name, String type, HashMap<String, String> paramMap) {
        try {
            EventSender.sendEvent(name, type, null, 1, paramMap, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name, type and count along with the default params and the custom params passed
     * @param name the name of the event
     * @param type the type of the event
     * @param valueCount the count of the events to be logged, for example we might have noticed x times that the same event was fired and wish to avoid flooding the api
     * @param paramMap a hashmap with custom params to be sent along with the event and the default params
     *  */
    public static void sendEvent(String name, String type, int valueCount, HashMap<String, String> paramMap) {
        try {
            EventSender.sendEvent(name, type, null, valueCount, paramMap, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name, type, value and count along with the default params and the custom params passed
     * @param name the name of the event
     * @param type the type of the event
     * @param eventValue the DoraEventValue with all the info about the value of the event
     * @param valueCount the count of the events to be logged, for example we might have noticed x times that the same event was fired and wish to avoid flooding the api
     * @param paramMap a hashmap with custom params to be sent along with the event and the default params
     *  */
    public static void sendEvent(String name, String type, DoraEventValue eventValue, int valueCount, HashMap<String, String> paramMap) {
        try {
            EventSender.sendEvent(name, type, eventValue, valueCount, paramMap, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * this public method logs an event with a name, type and value along with the default params and the custom params passed
     * @param name the name of the event
     * @param type the type of the event
     * @param eventValue the DoraEventValue with all the info about the value of the event
     * @param paramMap a hashmap with custom params to be sent along with the event and the default params
     *  */
    public static void sendEvent(String name, String type, DoraEventValue eventValue, HashMap<String, String> paramMap) {
        try {
            EventSender.sendEvent(name, type, eventValue, 1, paramMap, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    /**
     * Sends multiple events
     * @param eventList a List of doralytics events
     * */
    public static void sendEvents(List<Event> eventList) {
        try {
            EventSender.sendEvents(eventList, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send events list", e);
        }
    }

    /**
     * Sends an error report event when an error is caught
     * */
    public static void sendErrorEvent(String type, String tag, String error, Exception exception) {
        // Reports a caught error as a "caught_error" event with one "message" param, e.g.
        // "DoraSDK, send event, java.lang.NullPointerException". Its own failures are only
        // printed, so an error while reporting cannot loop back into this method.
        try {
            HashMap<String, String> errorParams = new HashMap<>();
            errorParams.put("message", tag + ", " + error + ", " + exception);
            EventSender.sendEvent("caught_error", type, null, 1, errorParams, messageCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get a config value
     * @param groupName the config group
     * @param key the key within the given group
     * @param defaultValue the default value to return if not found
     * @return the configValue if it exists or the default if it's not found
     * */
    public static int getConfigValue(String groupName, String key, int defaultValue) {
        // Preset to the default so an exception in ConfigManager still returns the caller's value.
        int value = defaultValue;
        try {
            value = ConfigManager.getInt(groupName,key,defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value int", e);
        }
        return value;
    }

    /**
     * Get a config value
     * @param groupName the config group
     * @param key the key within the given group
     * @param defaultValue the default value to return if not found
     * @return the configValue if it exists or the default if it's not found
     * */
    public static boolean getConfigValue(String groupName, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = ConfigManager.getBoolean(groupName,key,defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value boolean", e);
        }
        return value;
    }

    /**
     * Get a config value
     * @param groupName the config group
     * @param key the key within the given group
     * @param defaultValue the default value to return if not found
     * @return the configValue if it exists or the default if it's not found
     * */
    public static long getConfigValue(String groupName, String key, long defaultValue) {
        try {
            // Each missing level returns the default: no config loaded, unknown group, or unknown
            // key.
            ConfigManager.ConfigSections config = ConfigManager.INSTANCE.sections;
            if (config == null)return defaultValue;
            if (!config.sections.containsKey(groupName))return defaultValue;
            String value = config.getSection(groupName).values.get(key);
            if (value == null)return defaultValue;
            // A stored value that is not a whole number in long range, e.g. "12.5", falls through
            // to the default. Parse failures are only printed and not sent as error events.
            try {
                return Long.parseLong(value);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value long", e);
        }
        return defaultValue;
    }

    /**
     * Get a config value
     * @param groupName the config group
     * @param key the key within the given group
     * @param defaultValue the default value to return if not found
     * @return the configValue if it exists or the default if it's not found
     * */
    public static String getConfigValue(String groupName, String key, String defaultValue) {
        String value = defaultValue;
        try {
            // Same lookup as the long variant. The stored string is returned as is, so an empty
            // stored value is returned rather than the default.
            ConfigManager.ConfigSections config = ConfigManager.INSTANCE.sections;
            if (config == null) return defaultValue;
            if (!config.sections.containsKey(groupName)) return defaultValue;
            String configValue = config.getSection(groupName).values.get(key);
            if (configValue != null) value = configValue;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value String", e);
        }
        return value;
    }

    /**
     * Returns a map corresponding to a config group
     * @param groupName the name of the config group
     * @return a map corresponding to the config group or an empty map if not found (never null)
     * */
    public static HashMap<String, String> getConfigGroupMap(String groupName) {
        try {
            // Every path returns a fresh map, never null.
            HashMap<String, String> map = new HashMap<>();
            ConfigManager.ConfigSections config = ConfigManager.INSTANCE.sections;
            if (config == null)return map;
            if (config.sections.containsKey(groupName)) {
                ConfigManager.ConfigSection configSection = config.getSection(groupName);
                // A copy, so a caller editing the result does not change the stored config.
                map = new HashMap<>(configSection.values);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config group map", e);
        }
        return new HashMap<>();
    }

    public static String getClientKey() {
        try {
            SdkSettings settings = SdkSettings.INSTANCE;
            // The two fallbacks differ: "" when the SDK is not initialized (after notifying the
            // callback), and "0" when an exception was caught.
            if (!settings.initialized) {
                messageCallback.onSdkNotInit();
                return "";
            }
            return settings.clientKey;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get client key", e);
        }
        return "0";
    }

    public static void updateConfigs() {
        try {
            // Before init, only the callback is notified; no fetch is queued for later.
            if (!SdkSettings.INSTANCE.initialized) {
                messageCallback.onSdkNotInit();
            } else {
                ReferrerManager.fetchConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "update config", e);
        }
    }
}
