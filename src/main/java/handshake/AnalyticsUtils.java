package handshake;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import app.events.Event;
import database.DoraEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    public static int sessionCounter;

    /**
     * The work runs on a fresh single-thread executor because the advertising ID lookup blocks.
     * The callback is therefore invoked on that worker thread, not on the caller's thread.
     */
    public static void fetchAdvertiserId(Context context, @NonNull ResultCallback callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertiserId = adInfo.getId();
                if (advertiserId != null && !advertiserId.isEmpty()) {
                    callback.onResult(ReferrerManager.DataType.ADVERTISER_ID, advertiserId);
                } else {
                    callback.onFailure(ReferrerManager.DataType.ADVERTISER_ID);
                }

            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                // Missing or repairable Play services give the result "not_available"; any other
                // error is reported as a failure and sent as an error event.
                callback.onResult(ReferrerManager.DataType.ADVERTISER_ID, "not_available");

            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(ReferrerManager.DataType.ADVERTISER_ID);
                DoraSDK.sendErrorEvent("DORA_ERROR", TAG, "request advertiser ID", e);
            }
        });
        // shutdown still lets the queued lookup finish, and the worker thread ends after it.
        executorService.shutdown();
    }

    /**
     * Converts the given events to {@link DoraEvent}s
     *
     * @return DoraEvent list with the events to log
     */
    public static List<DoraEvent> buildEvents(SdkSettings sdkSettings, List<Event> eventsToLog) {
        List<DoraEvent> doraEvents = new ArrayList<>();
        for (Event event : eventsToLog) {
            // Each event takes its own timestamp, so events in one batch may differ slightly.
            long ts = System.currentTimeMillis();
            DoraEvent doraEvent = new DoraEvent();
            doraEvent.eventName = event.name;
            doraEvent.eventType = event.category;

            // event value
            DoraEventValue doraEventValue = event.value;
            if (doraEventValue != null) {
                doraEvent.valueMicros = doraEventValue.getValue();
                doraEvent.currencyCode = doraEventValue.getCurrencyCode();
            }

            // event count
            doraEvent.count = event.count;

            // time
            doraEvent.timeStamp = ts;
            // 7889400000 ms divided by 86400000 ms per day is 91.3125 days.
            doraEvent.expiryDate = ts + 7889400000L; // 3 months

            // dora config version
            doraEvent.configVersion = sdkSettings.configVersion;

            // custom params
            if (!event.params.isEmpty()) {
                // event.params must not be null. When it is empty, individualCustomParams stays
                // unset.
                HashMap<String, String> params = event.params;
                StringBuilder customParamsString = new StringBuilder();

                for (Map.Entry<String, String> paramEntry : params.entrySet()) {
                    String paramKey = paramEntry.getKey();
                    String paramValue = paramEntry.getValue();

                    // Each pair is written as "key":"value" followed by a comma, with no braces
                    // and no escaping. For example {a=1} gives "a":"1", and pair order follows
                    // HashMap iteration. containsIllegalChars rejects the sequences that would
                    // break this format.
                    customParamsString
                            .append("\"")
                            .append(paramKey)
                            .append("\"")
                            .append(":")
                            .append("\"")
                            .append(paramValue)
                            .append("\"")
                            .append(",");
                }
                doraEvent.individualCustomParams = customParamsString.toString();
            }

            doraEvents.add(doraEvent);
        }

        return doraEvents;
    }

    /**
     * Removes the params which contain the wrong characters and notifies the callback for each removed one
     *
     * @param params the params that the developer has given us
     */
    public static void removeIllegalParams(@NonNull HashMap<String, String> params, @NonNull DoraSDK.DoraCallback callback) {
        // Entries are removed through the iterator so that the map can change during iteration.
        // The callback fires once for each removed entry.
        for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            if (containsIllegalChars(entry.getKey(), entry.getValue())) {
                callback.onIllegalCharactersInParams();
                iterator.remove();
            }
        }
    }

    /**
     * Removes the params which have empty or null key or value
     *
     * @param params the params that the developer has given us
     */
    public static void removeEmptyParams(@NonNull HashMap<String, String> params) {
        for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * @param key   the key to look for illegal characters in
     * @param value the value to look for illegal characters in
     * @return true if there are any given illegal characters
     * or false otherwise
     */
    public static boolean containsIllegalChars(String key, String value) {
        // Key and value must be non-null, so empty params should be removed first. Only the
        // three-character sequences "," and ":" count, so a lone quote or comma passes.
        return key.contains("\",\"") ||
                key.contains("\":\"") ||
                value.contains("\",\"") ||
                value.contains("\":\"");
    }

    /**
     * @param params the params that the developer has given us
     * @return true if the params can be set
     * false otherwise
     */
    public static boolean validateParamCount(HashMap<String, String> params, @NonNull DoraSDK.DoraCallback callback) {
        SdkSettings sdkSettings = SdkSettings.INSTANCE;

        // An SDK that is not initialized is reported as onSdkNotInit and rejects the params.
        if (!sdkSettings.initialized) {
            callback.onSdkNotInit();
            return false;
        } else if (params != null && !params.isEmpty()) {
            // check max allowed param count
            if (params.size() > 30 || (sdkSettings.params != null && params.size() + sdkSettings.params.size() > 30)) {
                // The limit is 30, either for the new params alone or combined with those already
                // stored. For example, 25 stored plus 6 new is 31 and is rejected, while 25 plus 5
                // is accepted.
                callback.onMaxParamsSetExceeded();
                return false;
            }
        } else {
            // Null or empty params are rejected without notifying the callback.
            return false;
        }

        return true;
    }

    /**
     * data may be the string "not_available". Callers may be invoked from a background thread.
     */
    public interface ResultCallback {

        void onResult(ReferrerManager.DataType what, String data);

        void onFailure(ReferrerManager.DataType what);
    }
}
