/*
 * Runs the client handshake with the config backend and then keeps client data and config in sync.
 * createClient registers the device and, on success, starts the referrer and advertiser ID fetches
 * and fetchConfig. Fetched values come back through the listeners to storeAndPatch, which saves
 * them and calls patchClient. Request and patch flags in SdkSettings mark work still pending, and
 * fetchConfig replaces the ConfigManager store when a new config version arrives. Every network
 * call is asynchronous.
 */
package handshake;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.calldorado.doralytics.sdk.base.ConfigManager;
import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.calldorado.doralytics.sdk.network.ConfigNetwork;
import com.calldorado.doralytics.sdk.network.ConfigNetworkAPI;

import config.ConfigBody;
import config.ConfigResponse;
import config.VersionModel;
import payload.NewClientRequest;
import payload.PatchClientRequest;

import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferrerManager {
    private static final String TAG = "ReferrerManager";

    /**
     * Each type selects which PatchClientRequest field patchClient fills and which request and
     * patch flags are set.
     */
    public enum DataType {
        REFERRER,
        ADVERTISER_ID,
        PLATFORM
    }

    public static int requestCount;

    /**
     * The referrer, advertiser ID and config fetches are only started from this call's success
     * callback, so the handshake must succeed first.
     */
    public static void createClient(final Context context) {
        SdkSettings sdkSettings = SdkSettings.INSTANCE;

        ConfigNetwork.INSTANCE.api.postNewClient(sdkSettings.apiKey, new NewClientRequest(context))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        if (response.isSuccessful()) {
                            sdkSettings.handshakeDone = true;
                            sdkSettings.preferences.edit().putBoolean("isHandshake", true).apply();
                            // Both requests are marked pending before starting, so a failed or
                            // unanswered fetch leaves its flag set; storeAndPatch clears it on a
                            // result.
                            sdkSettings.setRequestFlag(DataType.REFERRER, true);
                            sdkSettings.setRequestFlag(DataType.ADVERTISER_ID, true);
                            Log.d(TAG, "onResponse: successfully created a new client");
                            // The referrer result goes through DataSyncListener, the advertiser ID
                            // through DefaultDataListener.
                            DataSyncListener referrerListener = new DataSyncListener();
                            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                            referrerClient.startConnection(new InstallReferrerHandler(referrerClient, referrerListener));
                            AnalyticsUtils.fetchAdvertiserId(context, new DefaultDataListener());
                            fetchConfig();
                        } else {
                            // On 409 the key is replaced by a random UUID each time, but the
                            // request repeats only while clientRetried is false, so a repeated 409
                            // once the flag is set just logs.
                            if (response.code() == 409)
                            {
                                // On a conflict, generate a new client key and retry once
                                String clientKey = UUID.randomUUID().toString();
                                sdkSettings.clientKey = clientKey;
                                sdkSettings.preferences.edit().putString("client_key", clientKey).apply();
                                if (!sdkSettings.clientRetried)
                                {
                                    createClient(context);
                                    sdkSettings.clientRetried = true;
                                }
                            }
                            Log.d(TAG, "onResponse: Failed to create new client, code = " +
                                    response.code() + ", message = " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        Log.d(TAG, "onFailure: Failed to create new client: " + t);
                    }
                });
    }

    /**
     * Sends one type of client data with the stored client key; the type's patch flag records
     * whether it still needs sending.
     */
    public static void patchClient(final DataType type) {
        final SdkSettings sdkSettings = SdkSettings.INSTANCE;
        String apiKey = sdkSettings.apiKey;
        String clientKey = sdkSettings.clientKey;
        ConfigNetworkAPI api = ConfigNetwork.INSTANCE.api;
        PatchClientRequest request = new PatchClientRequest(clientKey);
        // Only the field for this type is set; the rest stay null, which the converter's default
        // Gson leaves out of the body.
        switch (type) {
            case REFERRER:
                request.setReferral(sdkSettings.getStoredValue(DataType.REFERRER));
                break;
            case ADVERTISER_ID:
                request.setAdvertiserId(sdkSettings.getStoredValue(DataType.ADVERTISER_ID));
                break;
            case PLATFORM:
                request.setPlatform(sdkSettings.platformModel);
                break;
        }

        api.patchClient(apiKey, request)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        Log.d(TAG, "onResponse: Patch response = " + response);
                        // Success clears the patch flag and deletes the stored referrer or
                        // advertiser ID; PLATFORM has nothing stored here to delete.
                        if (response.isSuccessful()) {
                            sdkSettings.setPatchFlag(type, false);
                            switch (type) {
                                case REFERRER:
                                    sdkSettings.preferences.edit().remove("referrerUrl").apply();
                                    break;
                                case ADVERTISER_ID:
                                    sdkSettings.preferences.edit().remove("advertiser_id").apply();
                            }
                        } else {
                            // Both an error response and a transport failure keep the patch flag
                            // set for a later attempt.
                            sdkSettings.setPatchFlag(type, true);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        Log.d(TAG, "onResponse: Patch failed: " + t);
                        sdkSettings.setPatchFlag(type, true);
                    }
                });
    }

    /**
     * Requests config newer than the locally applied version and, if one with content arrives,
     * replaces the ConfigManager store with it.
     */
    public static void fetchConfig() {
        final SdkSettings sdkSettings = SdkSettings.INSTANCE;
        // The time is recorded before the running check, so a call skipped while a fetch is in
        // flight still updates configRequestTime.
        long timeNow = System.currentTimeMillis();
        sdkSettings.configRequestTime = timeNow;
        sdkSettings.preferences.edit().putLong("configRequestTime", timeNow).apply();
        
        if (sdkSettings.configRequestRunning) {
            // If this is already active, ignore
            return;
        }

        // Both callbacks clear this flag, so any finished request, successful or not, lets the
        // next call through.
        sdkSettings.configRequestRunning = true;
        ConfigNetwork.INSTANCE.api
                .getLatestConfig(sdkSettings.apiKey,
                        sdkSettings.clientKey,
                        sdkSettings.configVersion,
                        sdkSettings.appKey)
                .enqueue(new Callback<ConfigResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<ConfigResponse> call, @NonNull Response<ConfigResponse> response) {
                        // Retrofit counts 204 as successful but it has no body, so it is treated
                        // as no new config; the nested checks likewise skip the update when the
                        // body, config, version or version key is missing or empty.
                        if (response.isSuccessful() && response.code() != 204) {
                            ConfigResponse configResponse = response.body();
                            if (configResponse != null) {
                                ConfigBody configModel = configResponse.getConfigModel();
                                if (configModel != null) {
                                    VersionModel versionModel = configModel.getVersionModel();
                                    if (versionModel != null) {
                                        String configVersion = versionModel.getKey();
                                        if (configVersion != null && !configVersion.isEmpty()) {
                                            HashMap<String, HashMap<String, String>> contentTree =
                                                    configModel.getContentGroupsMap();

                                            // Without content, neither the store nor the local
                                            // version changes, so the next fetch sends the same
                                            // currentkey.
                                            if (contentTree != null && !contentTree.isEmpty()) {
                                                ConfigManager configManager = ConfigManager.INSTANCE;

                                                synchronized (configManager) {
                                                    // This clear is applied before the second editor
                                                    // opens, so it removes the old entries without
                                                    // discarding the puts below.
                                                    configManager.preferences.edit().clear().apply();
                                                    SharedPreferences.Editor editor = configManager.preferences.edit();

                                                    for (HashMap.Entry<String, HashMap<String, String>> entry : contentTree.entrySet()) {
                                                        String categoryName = entry.getKey();
                                                        HashMap<String, String> configMap = entry.getValue();

                                                        for (HashMap.Entry<String, String> innerEntry : configMap.entrySet()) {

                                                            String key = innerEntry.getKey();
                                                            String value = innerEntry.getValue();

                                                            // Each setting becomes one flat key: content {"ads":
                                                            // {"interval": "30"}} is stored as "ads;interval"
                                                            // with value "30".
                                                            String uniqueKey = categoryName + ";" + key;
                                                            editor.putString(uniqueKey, value);
                                                        }
                                                    }
                                                    editor.apply();

                                                    configManager.loadConfig(true);
                                                }

                                                // We updated to this version now so store it
                                                sdkSettings.configVersion = configVersion;
                                                // This persisted version is what the next fetch
                                                // sends as currentkey.
                                                sdkSettings.preferences.edit().putString("localConfigVersion", configVersion).apply();

                                            }
                                        }
                                    }
                                }

                            }
                        }
                        sdkSettings.configRequestRunning = false;
                    }

                    @Override
                    public void onFailure(@NonNull Call<ConfigResponse> call, @NonNull Throwable t) {
                        sdkSettings.configRequestRunning = false;
                    }
                });
    }

    /**
     * Handles a fetched referrer or advertiser ID: the request flag is cleared because the value
     * arrived, and the patch flag stays set until patchClient succeeds.
     */
    public static void storeAndPatch(DataType type, String data)
    {
        SdkSettings sdkSettings = SdkSettings.INSTANCE;

        sdkSettings.setRequestFlag(type, false);

        // We need to patch this now
        sdkSettings.setPatchFlag(type, true);

        // Values go under referrerUrl and advertiser_id, the keys patchClient deletes after a
        // successful patch; PLATFORM has no case and saves nothing.
        switch (type) {
            case REFERRER:
                sdkSettings.preferences.edit().putString("referrerUrl", data).apply();
                break;
            case ADVERTISER_ID:
                sdkSettings.preferences.edit().putString("advertiser_id", data).apply();
        }
        ReferrerManager.patchClient(type);
    }
}
