/*
 * Gson model whose key string identifies a config version.
 */
package config;

import com.google.gson.annotations.SerializedName;

public class VersionModel {
    @SerializedName("key")
    private String key;

    public String getKey() {
        return key;
    }
}
