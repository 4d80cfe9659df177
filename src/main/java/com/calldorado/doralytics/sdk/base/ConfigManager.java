/*
 * Keeps the remote config as groups of key-to-string values: loadConfig rebuilds it from the
 * stored "group;key" entries, and the static getters read it and turn a value into an int or a
 * boolean. The getters see only the volatile sections field, which loadConfig replaces as a whole,
 * so a reader gets either the old or the new config and never a half-built one. Until the first
 * load, every getter returns its default.
 */
package com.calldorado.doralytics.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.doralytics.sdk.DoraSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote config. ReferrerManager.fetchConfig stores each served value in this object's own
 * preferences under "group;key"; loadConfig reads them back into sections.
 */
public enum ConfigManager {
    INSTANCE;

    public Context context;
    public DoraSDK.DoraConfigCallback configCallback;
    public SharedPreferences preferences;
    public volatile ConfigSections sections;

    /**
     * Rebuilds sections from the stored entries. With configReady, made right after a fetched
     * config was stored, the config callback is told.
     */
    public synchronized void loadConfig(boolean configReady) {
        // The preferences are opened on first use, so context must be set before the first call.
        if (preferences == null)
            preferences = context.getSharedPreferences("doraConfig", Context.MODE_PRIVATE);
        ConfigSections loaded = new ConfigSections();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String uniqueKey = entry.getKey();
            // Splits at the first ';': "ads;a;b" gives group "ads" and key "a;b"; entries without
            // ';' or with a non-String value are skipped.
            int separator = uniqueKey.indexOf(';');
            if (separator < 0 || !(entry.getValue() instanceof String))
                continue;
            String group = uniqueKey.substring(0, separator);
            ConfigSection section = loaded.sections.get(group);
            if (section == null) {
                section = new ConfigSection();
                loaded.sections.put(group, section);
            }
            section.values.put(uniqueKey.substring(separator + 1), (String) entry.getValue());
        }
        sections = loaded;
        if (configReady && configCallback != null)
            configCallback.onConfigReady();
    }

    /** The stored value, or null where the config, the group or the key is missing. */
    private static String getValue(String group, String key) {
        // Read once into a local, so a reload between the null check and the lookup cannot switch
        // configs midway.
        ConfigSections config = INSTANCE.sections;
        if (config == null)
            return null;
        ConfigSection section = config.getSection(group);
        return section == null ? null : section.values.get(key);
    }

    public static int getInt(String group, String key, int defaultValue) {
        String value = getValue(group, key);
        if (value == null)
            return defaultValue;
        try {
            // Text such as "12x" fails to parse and yields the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String group, String key, boolean defaultValue) {
        String value = getValue(group, key);
        if (value == null)
            return defaultValue;
        // "TRUE" also gives true; any other text, for example "1" or "yes", gives the default.
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    public static class ConfigSections {
        public final HashMap<String, ConfigSection> sections = new HashMap<>();

        public ConfigSection getSection(String name) {
            return sections.get(name);
        }
    }

    public static class ConfigSection {
        public final HashMap<String, String> values = new HashMap<>();
    }
}
