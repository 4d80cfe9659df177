/*
 * Process-wide SDK state: keys, flags, counters and global params held in one enum instance. The
 * flag setters change a field and save it in preferences under the field's name in the same step,
 * so a later start sees the same value. preferences must be set before any setter or
 * getStoredValue is called, or they throw NullPointerException.
 */
package com.calldorado.doralytics.sdk.base;

import android.content.SharedPreferences;

import handshake.ReferrerManager;

import payload.PlatformModel;

import java.util.HashMap;

/**
 * The SDK's shared state, one instance for the process. EventSender.init fills it from the
 * "doraSdk" preferences; the flags below are saved back there under the keys init reads.
 */
public enum SdkSettings {
    INSTANCE;

    public SharedPreferences preferences;

    public boolean initStarted;
    public boolean initialized;
    /** True while an upload is in flight. */
    public volatile boolean uploadRunning;
    public volatile boolean configRequestRunning;
    public boolean clientRetried;
    public boolean handshakeDone;

    public String apiKey;
    public String appKey;
    public String clientKey;
    public String configVersion;
    public long configRequestTime;
    public PlatformModel platformModel;

    /** The stored day-of-year and the number of events counted on that day. */
    public int lastSavedDayNr;
    public int eventsToday;

    /** Params sent with every event. */
    public HashMap<String, String> params;

    /**
     * The request and patch flags mark which lookups and which client updates are still pending;
     * the setters below keep the first four saved.
     */
    public boolean shouldRequestReferrer;
    public boolean shouldRequestAdvertiserId;
    public boolean shouldPatchReferrer;
    public boolean shouldPatchAdvertiserId;
    public boolean shouldPatchPlatform;

    /**
     * Only REFERRER and ADVERTISER_ID have request flags; any other type changes nothing.
     */
    public void setRequestFlag(ReferrerManager.DataType type, boolean value) {
        switch (type) {
            case REFERRER:
                shouldRequestReferrer = value;
                // apply() saves in the background; the field holds the new value at once.
                preferences.edit().putBoolean("shouldRequestReferrer", value).apply();
                break;
            case ADVERTISER_ID:
                shouldRequestAdvertiserId = value;
                preferences.edit().putBoolean("shouldRequestAdvertiserId", value).apply();
                break;
        }
    }

    public void setPatchFlag(ReferrerManager.DataType type, boolean value) {
        switch (type) {
            case REFERRER:
                shouldPatchReferrer = value;
                preferences.edit().putBoolean("shouldPatchReferrer", value).apply();
                break;
            case ADVERTISER_ID:
                shouldPatchAdvertiserId = value;
                preferences.edit().putBoolean("shouldPatchAdvertiserId", value).apply();
                break;
            case PLATFORM:
                // PlatformModel works this flag out again on every start.
                shouldPatchPlatform = value;
                break;
        }
    }

    /**
     * The default branch answers for PLATFORM, whose flag is held in memory only.
     */
    public boolean isPatchEnabled(ReferrerManager.DataType type) {
        switch (type) {
            case REFERRER:
                return shouldPatchReferrer;
            case ADVERTISER_ID:
                return shouldPatchAdvertiserId;
            default:
                return shouldPatchPlatform;
        }
    }

    /** The referrer or advertiser ID that storeAndPatch saved, or null. */
    public String getStoredValue(ReferrerManager.DataType type) {
        switch (type) {
            case REFERRER:
                return preferences.getString("referrerUrl", null);
            case ADVERTISER_ID:
                return preferences.getString("advertiser_id", null);
            // PLATFORM and any other type have no stored value.
            default:
                return null;
        }
    }
}
