/*
 * Gson wrapper whose config field holds the ConfigBody from the config fetch.
 */
package config;

import com.google.gson.annotations.SerializedName;

public class ConfigResponse {
    @SerializedName("config")
    private ConfigBody configModel;

    public ConfigBody getConfigModel() {
        return configModel;
    }
}
