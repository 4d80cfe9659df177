/*
 * Checks the client handshake against the backend's client store and request log. A first start
 * registers the client and then patches in its advertiser ID, referrer and platform. A start whose
 * key the backend already holds picks a new key and registers once more. Later starts send only
 * the patches still pending in preferences or caused by a changed device, and a referrer lookup
 * whose service cannot be bound stays pending for the next start.
 */
package com.calldorado.doralytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClientHandshakeTest extends SdkTestBase {

    /**
     * The backend's record for the key, or null while the client is not registered.
     */
    private JsonObject client(String clientKey) {
        return stub.clients.get(clientKey);
    }

    @Test
    public void firstInitRegistersTheClientAndReportsItsData() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        String clientKey = DoraSDK.getClientKey();
        // Waits for both patches, since they arrive after the registration.
        await("advertiser ID and referrer patched", () -> client(clientKey) != null
                && client(clientKey).has("advertiser_id") && client(clientKey).has("referral"));
        awaitLog("GET /config/" + clientKey + ": served version 2026-12-01 (app key " + APP_KEY);

        JsonObject platform = client(clientKey).getAsJsonObject("platform");
        assertEquals("Android SDK", platform.get("os").getAsString());
        assertEquals("35", platform.get("os_version").getAsString());
        assertEquals("en_US", platform.get("locale").getAsString());
        // No Play services and no Play Store here: both lookups answer "not_available".
        assertEquals("not_available", client(clientKey).get("advertiser_id").getAsString());
        assertEquals("not_available", client(clientKey).get("referral").getAsString());
        SdkSettings settings = SdkSettings.INSTANCE;
        // After a successful patch the flag is cleared and the saved value removed, so neither is
        // sent again.
        await("patches done and their values removed", () -> !settings.shouldPatchAdvertiserId && !settings.shouldPatchReferrer
                && sdkPreferences().getString("advertiser_id", null) == null && sdkPreferences().getString("referrerUrl", null) == null);
        assertTrue(sdkPreferences().getBoolean("isHandshake", false));
        assertFalse(settings.shouldRequestAdvertiserId);
        assertFalse(settings.shouldRequestReferrer);
    }

    @Test
    public void aTakenClientKeyIsReplacedAndRegisteredOnTheRetry() throws Exception {
        // A key the backend already holds, saved as if an earlier start had made it.
        sdkPreferences().edit().putString("client_key", "taken-key").commit();
        stub.clients.put("taken-key", new JsonObject());

        DoraSDK.init(context, API_KEY, APP_KEY);
        awaitLog("POST /client: registered");

        String newKey = DoraSDK.getClientKey();
        assertNotEquals("taken-key", newKey);
        assertTrue(stub.clients.containsKey(newKey));
        assertEquals(newKey, sdkPreferences().getString("client_key", null));
        // One refusal and one registration: the retry happens once, with the new key.
        assertEquals(1, logCount("POST /client: refused, taken-key is already registered"));
        assertEquals(1, logCount("POST /client: registered"));
    }

    @Test
    public void laterStartsPatchWhatIsPendingAndWhatChanged() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        String clientKey = DoraSDK.getClientKey();
        await("first start patched", () -> client(clientKey) != null && client(clientKey).has("advertiser_id"));
        endProcess();

        // Unchanged device, nothing pending: no registration and no patch.
        stub.log.clear();
        DoraSDK.init(context, API_KEY, APP_KEY);
        endProcess();
        assertEquals(0, logCount("/client"));

        // Patches that failed earlier stay pending in the preferences; the device's locale changed.
        sdkPreferences().edit().putBoolean("shouldPatchReferrer", true).putString("referrerUrl", "utm_source=mail")
                .putBoolean("shouldPatchAdvertiserId", true).putString("advertiser_id", "ad-123").commit();
        // The changed locale is the device change that causes the platform patch.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        DoraSDK.init(context, API_KEY, APP_KEY);
        // Referrer, advertiser ID and platform: one PATCH each.
        await("three patches", () -> logCount("PATCH /client: updated") == 3);

        JsonObject client = client(clientKey);
        assertEquals("utm_source=mail", client.get("referral").getAsString());
        assertEquals("ad-123", client.get("advertiser_id").getAsString());
        assertEquals("fr_FR", client.getAsJsonObject("platform").get("locale").getAsString());
        assertEquals(0, logCount("POST /client"));
        await("stored values removed", () -> sdkPreferences().getString("referrerUrl", null) == null
                && sdkPreferences().getString("advertiser_id", null) == null);
        // Default true, so only a saved false passes.
        assertFalse(sdkPreferences().getBoolean("shouldPatchReferrer", true));
    }

    @Test
    public void anUnreachableReferrerServiceIsAskedAgainOnTheNextStart() throws Exception {
        // A Play Store whose referrer service refuses the connection.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The store and its referrer service exist, but binding to the service fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(service);

        DoraSDK.init(context, API_KEY, APP_KEY);
        String clientKey = DoraSDK.getClientKey();
        // Waits for registration only; the referrer lookup cannot finish in this start.
        await("client registered", () -> SdkSettings.INSTANCE.handshakeDone);
        endProcess();
        assertFalse(client(clientKey).has("referral"));
        // The failed lookup leaves its request flag set for the next start.
        assertTrue(sdkPreferences().getBoolean("shouldRequestReferrer", false));

        // The next start asks again; this time the Play Store is gone, which ends the lookup.
        shadowOf(context.getPackageManager()).removePackage("com.android.vending");
        DoraSDK.init(context, API_KEY, APP_KEY);
        await("referrer patched", () -> client(clientKey).has("referral"));
        assertEquals("not_available", client(clientKey).get("referral").getAsString());
        // Default true, so a missing key does not pass.
        await("request flag cleared", () -> !sdkPreferences().getBoolean("shouldRequestReferrer", true));
    }
}
