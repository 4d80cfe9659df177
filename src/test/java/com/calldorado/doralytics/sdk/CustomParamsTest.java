/*
 * Checks the global custom params. Calls made before init only report onSdkNotInit, and params
 * from init and from the setters reach every uploaded event, with an event's own params overriding
 * them. The limit of thirty params and the rule against illegal characters are enforced.
 * sendAndReceive sends one event and returns the custom_params of the newest upload, so each call
 * waits for its own upload.
 */
package com.calldorado.doralytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class CustomParamsTest extends SdkTestBase {

    /**
     * Keys prefix0 up to prefix(count-1), all with the value "v".
     */
    private static HashMap<String, String> numbered(String prefix, int count) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < count; i++)
            map.put(prefix + i, "v");
        return map;
    }

    private JsonObject sendAndReceive(String name, HashMap<String, String> eventParams) throws Exception {
        int before = uploaded().size();
        DoraSDK.sendEvent(name, "test", eventParams);
        await("event " + name + " uploaded", () -> uploaded().size() > before);
        // Relies on the new event being the last one uploaded.
        return uploaded().get(uploaded().size() - 1).getAsJsonObject("custom_params");
    }

    @Test
    public void beforeInitTheCallsAnswerNotInitialized() throws Exception {
        DoraSDK.setCustomParam("a", "1");
        DoraSDK.setCustomParams(params("a", "1"));
        DoraSDK.sendEvent("open", "screen");
        assertEquals("", DoraSDK.getClientKey());
        DoraSDK.updateConfigs();

        // Each of the five calls, getClientKey included, reports once; getClientKey also answers
        // an empty string.
        assertEquals(Arrays.asList("notInit", "notInit", "notInit", "notInit", "notInit"), callbacks);
        Thread.sleep(300);
        // After a pause the backend has still seen no request.
        assertTrue(stub.log.isEmpty());
    }

    @Test
    public void initAndSetParamsReachEveryEvent() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY, params("source", "store"), null);
        DoraSDK.setCustomParams(params("plan", "pro", "empty", "", "", "x"));
        DoraSDK.setCustomParam("level", "3");

        JsonObject first = sendAndReceive("open", null);
        // The empty value and the empty key from setCustomParams were dropped without a callback.
        assertEquals(params("source", "store", "plan", "pro", "level", "3"), toMap(first));
        // An event's own params are added, and replace a global param of the same key.
        JsonObject second = sendAndReceive("close", params("level", "4", "reason", "back"));
        assertEquals(params("source", "store", "plan", "pro", "level", "4", "reason", "back"), toMap(second));
        assertTrue(callbacks.isEmpty());
    }

    private static HashMap<String, String> toMap(JsonObject object) {
        HashMap<String, String> map = new HashMap<>();
        object.entrySet().forEach(entry -> map.put(entry.getKey(), entry.getValue().getAsString()));
        return map;
    }

    @Test
    public void atMostThirtyParamsAndNoneWithTheFormatsSeparators() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY, numbered("init", 31), null);
        // 31 params at init are refused whole: none of init0 to init30 is sent.
        assertEquals(Arrays.asList("maxParams"), callbacks);

        DoraSDK.setCustomParams(numbered("a", 25));
        // 25 plus 6 would be 31, so the second set is refused whole.
        DoraSDK.setCustomParams(numbered("b", 6));
        assertEquals(2, callbacks.size());
        // Only the entry with the quote and comma is refused; "good" is kept.
        DoraSDK.setCustomParams(params("bad", "x\",\"y", "good", "1"));
        assertEquals("illegal", callbacks.get(2));
        DoraSDK.setCustomParam("key\":\"", "v");
        assertEquals("illegal", callbacks.get(3));
        // An empty key is skipped with no callback.
        DoraSDK.setCustomParam("", "ignored");
        DoraSDK.setCustomParams(numbered("c", 4));
        // 25 + good + 4 = 30: one more is refused, even for a key that is already set.
        DoraSDK.setCustomParam("a0", "other");
        assertEquals(Arrays.asList("maxParams", "maxParams", "illegal", "illegal", "maxParams"), callbacks);

        HashMap<String, String> sent = toMap(sendAndReceive("open", null));
        assertEquals(30, sent.size());
        // The refused change left a0 at its first value.
        assertEquals("v", sent.get("a0"));
        assertEquals("1", sent.get("good"));
        assertFalse(sent.containsKey("bad") || sent.containsKey("b0") || sent.containsKey("init0"));
    }

    @Test
    public void theClientKeyStaysTheSameAfterARestart() throws Exception {
        DoraSDK.init(context, API_KEY, APP_KEY);
        String clientKey = DoraSDK.getClientKey();
        assertEquals(36, clientKey.length());
        endProcess();

        DoraSDK.init(context, API_KEY, APP_KEY);
        assertEquals(clientKey, DoraSDK.getClientKey());
    }
}
