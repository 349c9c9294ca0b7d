/*
 * Sends JSON requests to the fixed ORIGIN over HttpURLConnection and returns the reply body parsed
 * as a JSONObject. post and request both delegate to perform. perform sets headers, optionally
 * writes a body, and turns any non-200 status or oversized reply into an IOException.
 */
package com.draretra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class NotificationHttp {
    private static final String ORIGIN = "https://customer-portal.example";

    static JSONObject post(String path, JSONObject payload, String cookie) throws Exception { return perform(path, null, cookie, true, payload.toString()); }

    static JSONObject request(String path, String token, String cookie, boolean post) throws Exception { return perform(path, token, cookie, post, "{}"); }

    /**
     * With post false no method is set, so the connection makes a GET and payload is not sent; the
     * token and cookie headers are added only when non-null.
     */
    static JSONObject perform(String path, String token, String cookie, boolean post, String payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply reaches the status check below and fails as
        // an IOException.
        connection.setInstanceFollowRedirects(false);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) { output.write(payload.getBytes("UTF-8")); }
        }
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                    // The size is checked after each chunk, so a body that grows past 64000 bytes
                    // aborts instead of being buffered whole.
                    if (bytes.size() > 64000) throw new IOException("Response too large");
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
