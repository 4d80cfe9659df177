/*
 * STAND-IN BACKEND. The SDK's real backend can't be had here, so this small HTTP server takes
 * its place for tests and the example. It serves only the four endpoints the SDK calls and keeps
 * everything in memory:
 *   POST  /client         registers a client_key with its platform data (409 if known)
 *   PATCH /client         updates a registered client's referral, advertiser_id or platform
 *   GET   /config/{key}   serves the config in a JSON file (204 when currentkey is its version)
 *   POST  /v1/stats       keeps the uploaded events per client
 * Every call must carry the x-api-key the server was started with. It prints one line per
 * request: what it stored, or why it refused.
 *
 * Start: BackendStub [port] [api key] [config file]; defaults 8080, demo-api-key,
 * stubs/config.json.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    private final String apiKey;
    private final Path configFile;
    private HttpServer server;

    /** Registered clients by client_key, each as its last known JSON. */
    public final Map<String, JsonObject> clients = new ConcurrentHashMap<>();
    /** Uploaded events by client_key, in the order they came. */
    public final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();
    /** Every line printed, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public BackendStub(String apiKey, Path configFile) {
        this.apiKey = apiKey;
        this.configFile = configFile;
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                reply(exchange, 401, null, request + ": refused, wrong x-api-key");
            } else if (request.equals("POST /client")) {
                postClient(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (request.equals("PATCH /client")) {
                patchClient(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (request.startsWith("GET /config/")) {
                getConfig(exchange, request.substring("GET /config/".length()));
            } else if (request.equals("POST /v1/stats")) {
                postStats(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else {
                reply(exchange, 404, null, request + ": refused, no such endpoint");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, null, request + ": refused, bad request body (" + e.getMessage() + ")");
        }
    }

    private void postClient(HttpExchange exchange, JsonObject body) throws IOException {
        String clientKey = string(body, "client_key");
        if (clientKey == null) {
            reply(exchange, 400, null, "POST /client: refused, no client_key");
        } else if (clients.putIfAbsent(clientKey, body) != null) {
            reply(exchange, 409, null, "POST /client: refused, " + clientKey + " is already registered");
        } else {
            reply(exchange, 201, null, "POST /client: registered " + clientKey + " platform=" + body.get("platform"));
        }
    }

    private void patchClient(HttpExchange exchange, JsonObject body) throws IOException {
        String clientKey = string(body, "client_key");
        JsonObject client = clientKey == null ? null : clients.get(clientKey);
        if (client == null) {
            reply(exchange, 404, null, "PATCH /client: refused, unknown client " + clientKey);
            return;
        }
        StringBuilder changed = new StringBuilder();
        synchronized (client) {
            for (String field : new String[]{"referral", "advertiser_id", "platform"}) {
                if (body.has(field)) {
                    client.add(field, body.get(field));
                    changed.append(' ').append(field).append('=').append(body.get(field));
                }
            }
        }
        reply(exchange, 200, null, "PATCH /client: updated " + clientKey + (changed.length() == 0 ? " (nothing)" : changed.toString()));
    }

    private void getConfig(HttpExchange exchange, String clientKey) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject config = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        JsonObject version = config.has("version") && config.get("version").isJsonObject() ? config.getAsJsonObject("version") : null;
        String versionKey = version == null ? null : string(version, "key");
        if (versionKey != null && versionKey.equals(query.get("currentkey"))) {
            reply(exchange, 204, null, "GET /config/" + clientKey + ": 204, version " + versionKey + " is current");
            return;
        }
        JsonObject response = new JsonObject();
        response.add("config", config);
        reply(exchange, 200, response, "GET /config/" + clientKey + ": served version " + versionKey
                + " (app key " + query.get("appkey") + ", had " + query.get("currentkey") + ")");
    }

    private void postStats(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject client = body.has("client") ? body.getAsJsonObject("client") : null;
        String clientKey = client == null ? null : string(client, "client_key");
        if (clientKey == null || !body.has("events") || !body.get("events").isJsonArray()) {
            reply(exchange, 400, null, "POST /v1/stats: refused, no client_key or no events");
            return;
        }
        List<JsonObject> stored = events.computeIfAbsent(clientKey, key -> Collections.synchronizedList(new ArrayList<>()));
        List<String> names = new ArrayList<>();
        for (JsonElement event : body.getAsJsonArray("events")) {
            stored.add(event.getAsJsonObject());
            names.add(string(event.getAsJsonObject(), "name"));
        }
        reply(exchange, 200, null, "POST /v1/stats: stored " + names.size() + " events " + names + " for " + clientKey
                + " (app key " + string(client, "app_key") + ")");
    }

    private void reply(HttpExchange exchange, int code, JsonObject body, String line) throws IOException {
        System.out.println("[stub] " + line);
        log.add(line);
        byte[] bytes = body == null ? new byte[0] : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null)
            return result;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String apiKey = args.length > 1 ? args[1] : "demo-api-key";
        Path config = Paths.get(args.length > 2 ? args[2] : "stubs/config.json");
        port = new BackendStub(apiKey, config).start(port);
        System.out.println("[stub] backend stand-in listening on http://127.0.0.1:" + port + " with x-api-key " + apiKey);
    }
}
