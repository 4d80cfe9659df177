/*
 * Gson model of one analytics event for the stats upload. Name, type, count, sequence number,
 * timestamp and event ID are fixed at construction; the config version, price value and custom
 * parameters come from optional setters and stay null otherwise.
 */
package stats;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import model.PriceInfo;

public class StatsEvent {
    @SerializedName("name")
    private final String name;
    @SerializedName("type")
    private final String type;
    @SerializedName("count")
    private final Integer valueCount;
    @SerializedName("client_config_version")
    private String clientConfigVersion;
    @SerializedName("event_sequence_number")
    private final Integer id;
    @SerializedName("timestamp")
    private final Long timestamp;
    @SerializedName("event_id")
    private final String uuid;
    @SerializedName("event_value")
    private PriceInfo eventValueModel;
    @SerializedName("custom_params")
    private HashMap<String, String> customParamsMap;

    /**
     * The argument order differs from the field order: uuid is the third argument and becomes
     * event_id, and id becomes event_sequence_number.
     */
    public StatsEvent(String name,
                      String type,
                      String uuid,
                      Integer id,
                      Integer valueCount,
                      Long timestamp) {
        this.name = name;
        this.type = type;
        this.uuid = uuid;
        this.valueCount = valueCount;
        this.id = id;
        this.timestamp = timestamp;
    }

    public void setClientConfigVersion(String version) {
        this.clientConfigVersion = version;
    }

    /**
     * Copies the map, so later changes by the caller don't alter the event; a null map throws
     * NullPointerException.
     */
    public void setCustomParams(HashMap<String, String> customParamsMap) {
        this.customParamsMap = new HashMap<>(customParamsMap);
    }

    public void setEventValueModel(PriceInfo eventValueModel) {
        this.eventValueModel = eventValueModel;
    }

}
