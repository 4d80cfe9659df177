/*
 * Gson model of the config payload: a version whose key names the config, and content mapping each
 * category name to its key-value settings.
 */
package config;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ConfigBody {
    @SerializedName("version")
    private VersionModel versionModel;
    @SerializedName("content")
    private HashMap<String, HashMap<String, String>> contentGroupsMap;

    public VersionModel getVersionModel() {
        return versionModel;
    }

    public HashMap<String, HashMap<String, String>> getContentGroupsMap() {
        return contentGroupsMap;
    }
}
