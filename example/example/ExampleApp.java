/*
 * The library's example: what an app does with DoraSDK's public calls, and nothing more.
 * Robolectric is the Android host here and gives it its Context; the backend is the stand-in in
 * stubs/, which must be running first (see README.md for both commands).
 */
package example;

import android.content.Context;

import app.events.Event;

import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.DoraEventValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Builds a map from alternating keys and values; the arguments must come in pairs, since an
     * odd count makes keysAndValues[i + 1] run past the end and throw, and a repeated key keeps
     * its last value.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void run() throws Exception {
        // The base URLs' setting: the stand-in backend on this machine.
        String backend = System.getProperty("backend", "http://127.0.0.1:8080");
        // Config and stats requests go to the same host; running with -Dbackend set replaces the
        // default.
        System.setProperty("dora.config.url", backend);
        System.setProperty("dora.stats.url", backend);
        Context context = RuntimeEnvironment.getApplication();

        // Set before init so that even the refusals of calls made too early are printed.
        DoraSDK.messageCallback = new DoraSDK.DoraCallback() {
            public void onSdkNotInit() { System.out.println("[app] SDK not initialized"); }
            public void onMaxEventsPerTryExceeded() { System.out.println("[app] too many events in one try"); }
            public void onMaxEventsPerDayExceeded() { System.out.println("[app] too many events today"); }
            public void onMaxParamsSetExceeded() { System.out.println("[app] too many params"); }
            public void onIllegalCharactersInParams() { System.out.println("[app] illegal characters in params"); }
        };

        // init returns before the config is served; the latch lets the run wait for onConfigReady
        // further down.
        CountDownLatch configReady = new CountDownLatch(1);
        DoraSDK.init(context, "demo-api-key", "demo-app-key", map("app_version", "1.0"), () -> {
            System.out.println("[app] config ready");
            configReady.countDown();
        });
        // Params are set after init; before it, these calls only report onSdkNotInit.
        DoraSDK.setCustomParam("user_tier", "gold");
        DoraSDK.setCustomParams(map("theme", "dark", "country", "DK"));

        // 1990000 micros is 1.99 EUR; the event is counted twice and carries its own item param
        // besides the global ones.
        DoraSDK.sendEvent("purchase", "shop", new DoraEventValue(1990000, "EUR"), 2, map("item", "sword"));
        Thread.sleep(1000);
        DoraSDK.sendEvents(Arrays.asList(
                new Event("level_start", "game", null, 1, null),
                new Event("level_end", "game", null, 1, map("score", "120"))));

        // await answers false when 10 seconds pass without the callback, so this line shows
        // whether the config came in time.
        System.out.println("[app] config arrived: " + configReady.await(10, TimeUnit.SECONDS));
        DoraSDK.updateConfigs();
        // Gives the repeated config request time to finish before the values are read.
        Thread.sleep(2000);

        System.out.println("[app] client key: " + DoraSDK.getClientKey());
        // The default's type picks which overload of getConfigValue runs, and so the type of the
        // answer.
        System.out.println("[app] ads.interval_seconds (int): " + DoraSDK.getConfigValue("ads", "interval_seconds", 0));
        System.out.println("[app] core.upload_enabled (boolean): " + DoraSDK.getConfigValue("core", "upload_enabled", false));
        System.out.println("[app] ads.max_daily (long): " + DoraSDK.getConfigValue("ads", "max_daily", 0L));
        System.out.println("[app] ads.banner_text (String): " + DoraSDK.getConfigValue("ads", "banner_text", "none"));
        System.out.println("[app] group ads: " + DoraSDK.getConfigGroupMap("ads"));
    }
}
