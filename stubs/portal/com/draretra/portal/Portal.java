/*
 * Stand-in for the customer portal's server (https://customer-portal.example), which can't be had
 * here: an HTTPS server in this process on 127.0.0.1:443 with only the routes that the app calls.
 * It loads sessions.json, events.json, media/ and releases.json with releases/<role>/<code>.apk from
 * a data folder and keeps bindings and bearer tokens in memory. The hosts file beside it and the
 * build's certificate let the app reach it by settings alone.
 */
package com.draretra.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private static Portal running;
    public final HttpsServer server;
    /** Binding id to {installation, token, role, user}. */
    public final Map<String, JSONObject> bindings = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    public File data;
    private JSONObject sessions;
    private JSONArray events;
    private JSONArray releases;

    private Portal() throws Exception {
        char[] password = System.getProperty("portal.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("portal.keystore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once, then (re)loads its data from the folder and forgets the old bindings and tokens. */
    public static synchronized Portal start(File data) throws Exception {
        if (running == null) running = new Portal();
        running.load(data);
        return running;
    }

    private synchronized void load(File folder) throws Exception {
        data = folder;
        sessions = new JSONObject(read("sessions.json", "{}"));
        events = new JSONArray(read("events.json", "[]"));
        releases = new JSONArray(read("releases.json", "[]"));
        bindings.clear();
        tokens.clear();
    }

    private String read(String name, String missing) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : missing;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String user = sessions.optString(cookie(exchange.getRequestHeaders().getFirst("Cookie")), null);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String reader = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (path.equals("/api/app-release")) {
                send(exchange, 200, release(query.get("role")));
            } else if (path.matches("/api/releases/[a-z]+/\\d+\\.apk")) {
                file(exchange, new File(data, path.substring(5)));
            } else if (user == null && (path.equals("/api/push/register") || path.equals("/api/notification-session"))) {
                send(exchange, 401, new JSONObject());
            } else if (path.equals("/api/push/register")) {
                String binding = UUID.randomUUID().toString();
                bindings.put(binding, new JSONObject().put("installation", body.getString("installation")).put("token", body.getString("token")).put("role", body.getString("role")).put("user", user));
                send(exchange, 200, new JSONObject().put("binding", binding));
            } else if (path.equals("/api/notification-session")) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                send(exchange, 200, new JSONObject().put("token", token).put("user", user));
            } else if (path.equals("/api/push/token")) {
                JSONObject binding = bindings.get(body.optString("binding"));
                if (binding == null) send(exchange, 404, new JSONObject());
                else {
                    binding.put("token", body.getString("token"));
                    send(exchange, 200, new JSONObject());
                }
            } else if (reader == null && path.startsWith("/api/notifications")) {
                send(exchange, 401, new JSONObject());
            } else if (path.equals("/api/notifications")) {
                send(exchange, 200, new JSONObject().put("events", events(reader, query)));
            } else if (path.matches("/api/notifications/media/[a-f0-9-]{36}")) {
                file(exchange, new File(data, "media/" + path.substring(25)));
            } else {
                send(exchange, 404, new JSONObject());
            }
        } catch (Exception error) {
            send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The newest release published for the role, as {"release": {...}}, or {} when there is none. */
    private JSONObject release(String role) throws Exception {
        JSONObject newest = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getString("role").equals(role) && (newest == null || release.getInt("versionCode") > newest.getInt("versionCode"))) newest = release;
        }
        if (newest == null) return new JSONObject();
        return new JSONObject().put("release", new JSONObject().put("versionCode", newest.getInt("versionCode")).put("versionName", newest.getString("versionName"))
            .put("url", "/api/releases/" + role + "/" + newest.getInt("versionCode") + ".apk"));
    }

    /** The user's message events above after, and activity events above activityAfter reported as 1000000000 + their id. */
    private JSONArray events(String user, Map<String, String> query) throws Exception {
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        long activityAfter = query.containsKey("activityAfter") ? Long.parseLong(query.get("activityAfter")) : Long.MAX_VALUE;
        JSONArray found = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            boolean activity = "activity".equals(event.optString("stream"));
            long id = event.getLong("id");
            if (!event.getString("user").equals(user) || id <= (activity ? activityAfter : after)) continue;
            found.put(new JSONObject().put("id", activity ? 1000000000L + id : id).put("title", event.getString("title")).put("body", event.getString("body"))
                .put("customer", event.getString("customer")).put("image", event.optString("image")).put("avatar", event.optString("avatar")));
        }
        return found;
    }

    private static String cookie(String header) {
        if (header != null) for (String part : header.split(";\\s*")) if (part.startsWith("sc_session=")) return part.substring(11);
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, new JSONObject());
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        catch (IOException closed) {}
    }
}
