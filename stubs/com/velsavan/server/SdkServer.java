// Stand-in for the SDK's own servers (SDK config, privacy status, tracking, user profile and LTV,
// ad configs, floors, ad BI and the cross-promotion page) and the debug server that QA uses, which can't be had here: one small HTTP server on loopback that
// answers from the data files under stubs/server and from what it has received, and keeps each
// request it gets.
package com.velsavan.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SdkServer {
    /** The port that the manifest's "com.velsavan.server.base" names. */
    public static final int PORT = 18080;
    /** The debug server's port, which DebugAuthManager names. */
    public static final int DEBUG_PORT = 55555;

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;
        /** The caller's address, which the privacy check locates. */
        public final String caller;

        Request(String method, String path, Map<String, List<String>> headers, String body, String caller) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.caller = caller;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private final HttpServer server;
    private final HttpServer debugServer;
    private final File dataDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile boolean openDebugView = false;

    private SdkServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        debugServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEBUG_PORT), 0);
        debugServer.createContext("/", this::handle);
        debugServer.start();
    }

    public static SdkServer start(File dataDir) throws IOException {
        return new SdkServer(dataDir);
    }

    public void stop() {
        server.stop(0);
        debugServer.stop(0);
    }

    /** What the debug console asks of the app's next /showdebug: to open its debug view, or not. */
    public void setOpenDebugView(boolean open) {
        openDebugView = open;
    }

    /** The requests received on this path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), new String(raw, StandardCharsets.UTF_8),
                    exchange.getRemoteAddress().getAddress().getHostAddress());
            requests.add(request);
            if (request.path.equals("/sample/index.html")) {
                sendPage(exchange, new File(new File(dataDir, "promo"), "index.html"));
                return;
            }
            if (request.path.startsWith("/promo/")) {
                sendPage(exchange, new File(new File(dataDir, "promo"), request.path.substring("/promo/".length())));
                return;
            }
            String answer = answer(request);
            if (answer == null) {
                send(exchange, 404, "{\"err_code\":404}");
            } else {
                send(exchange, 200, answer);
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"err_code\":400,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private String answer(Request request) throws IOException {
        switch (request.path) {
            case "/api3/sdk_config":
                return dataFile("sdk_config", stringField(request.json(), "channel"));
            case "/get_privacy":
                return privacy(request);
            case "/tracking/beta":
            case "/tracking/prod":
            case "/ads":
                return "{\"err_code\":\"OK\"}";
            case "/get_user_profile":
                return userProfile(stringField(request.json(), "userId"));
            case "/user_ltv_statistic":
                return userLtv(stringField(request.json(), "debug_country"));
            case "/register":
            case "/authuser":
                return "{\"msg\":\"ok\"}";
            case "/showdebug":
                return openDebugView ? "{\"msg\":\"openDebugView\"}" : "{\"msg\":\"ok\"}";
            case "/api3/ad_config":
                return dataFile("ad_config", stringField(request.json(), "channel"));
            case "/api3/ad_config_by_info":
                return dataFile("ad_config", "group_" + stringField(request.json(), "adgroup_id"));
            case "/api3/ad_config_list":
                return dataFile("ad_config", "list");
            case "/api3/floors":
                return dataFile("floors", "group_" + stringField(request.json(), "adgroupId"));
            default:
                return null;
        }
    }

    /** The tracking packages received (SDK tracking and ad BI), one object each, whether posted alone or in an array. */
    public List<JsonObject> trackedPackages() {
        List<JsonObject> packages = new ArrayList<>();
        for (Request request : requests) {
            if (!request.path.startsWith("/tracking/") && !request.path.equals("/ads")) {
                continue;
            }
            JsonElement body = JsonParser.parseString(request.body);
            if (body.isJsonArray()) {
                for (JsonElement element : body.getAsJsonArray()) {
                    packages.add(element.getAsJsonObject());
                }
            } else {
                packages.add(body.getAsJsonObject());
            }
        }
        return packages;
    }

    /**
     * The game's privacy policy URL and version (its data file, else the default one), enabled for a
     * request that names its package, with the country and region of the caller's address when the
     * data file locates it.
     */
    private String privacy(Request request) throws IOException {
        String packageName = stringField(request.json(), "packageName");
        JsonObject policy = JsonParser.parseString(dataFile("privacy", packageName)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("enable", packageName != null && !packageName.isEmpty());
        answer.add("privacy_url", policy.get("privacy_url"));
        answer.add("version", policy.get("version"));
        JsonObject location = policy.getAsJsonObject("locations").getAsJsonObject(request.caller);
        if (location != null) {
            answer.add("country", location.get("country"));
            answer.add("region", location.get("region"));
        }
        return answer.toString();
    }

    /** A payer is a user whose purchase the server has received; payers get the payer triggers too. */
    private String userProfile(String userId) throws IOException {
        boolean payback = false;
        for (JsonObject pack : trackedPackages()) {
            if ("purchase".equals(stringField(pack, "eventName")) && userId != null && userId.equals(stringField(pack, "userId"))) {
                payback = true;
            }
        }
        JsonObject triggers = JsonParser.parseString(dataFile("user_profile", "events")).getAsJsonObject();
        JsonArray events = triggers.getAsJsonArray("all").deepCopy();
        if (payback) {
            events.addAll(triggers.getAsJsonArray("payer"));
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("err_code", "OK");
        profile.addProperty("payback", payback);
        profile.add("events", events);
        return profile.toString();
    }

    /** Yesterday's LTV distribution of the country, else the default one. */
    private String userLtv(String country) throws IOException {
        JsonObject ltv = JsonParser.parseString(dataFile("user_ltv", country)).getAsJsonObject();
        ltv.addProperty("err_code", "OK");
        ltv.addProperty("country", country);
        ltv.addProperty("server_unix_time", System.currentTimeMillis() / 1000);
        return ltv.toString();
    }

    /** The data file for this key, else the folder's default.json. */
    private String dataFile(String folder, String key) throws IOException {
        File file = new File(new File(dataDir, folder), key + ".json");
        if (key == null || key.isEmpty() || !file.isFile()) {
            file = new File(new File(dataDir, folder), "default.json");
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String stringField(JsonObject json, String name) {
        return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : null;
    }

    /** A page or image of the cross-promotion (stubs/server/promo). */
    private static void sendPage(HttpExchange exchange, File page) throws IOException {
        if (!page.isFile()) {
            send(exchange, 404, "{\"err_code\":404}");
            return;
        }
        byte[] bytes = Files.readAllBytes(page.toPath());
        exchange.getResponseHeaders().set("Content-Type", page.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
