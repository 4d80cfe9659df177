package app.events;

import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import handshake.AnalyticsUtils;

import java.util.HashMap;

/**
 * Holds one analytics event together with its params: the global params first, then the caller's
 * extra params, which replace a global param that has the same key.
 */
public class Event {
    public final String name;
    public final String category;
    public final DoraEventValue value;
    public final int count;
    public final HashMap<String, String> params = new HashMap<>();

    /**
     * @param name:        Fill in this String with the name of the event you want to register.
     * @param category:    This String is for categorising the later analytics. Many events may have the same category name.
     * @param value:       The value of the event, e.g. the price of a transaction you want to track.
     * @param count:       How many times the same event was sent.
     * @param extraParams: Extra params specific to this event.
     */
    public Event(String name, String category, DoraEventValue value, int count, HashMap<String, String> extraParams) {
        this.name = name;
        this.category = category;
        this.count = count;
        this.value = value;

        // global params are copied into the event's own params
        HashMap<String, String> globalParams =
                new Gson().fromJson(
                        new Gson().toJson(SdkSettings.INSTANCE.params),
                        new TypeToken<HashMap<String, String>>() {
                        }.getType());
        if (globalParams != null && globalParams.size() > 0) {
            params.putAll(globalParams);
        }

        // If validation fails, every extra param is dropped and the event keeps only the global
        // params.
        if (AnalyticsUtils.validateParamCount(extraParams, DoraSDK.messageCallback)) {
            AnalyticsUtils.removeEmptyParams(extraParams);
            AnalyticsUtils.removeIllegalParams(extraParams, DoraSDK.messageCallback);

            if (extraParams.size() > 0)
                params.putAll(extraParams);
        }
    }
}
