/*
 * Checks that NotificationHttp.request reads only a plain 200 response within its size limit. A
 * missing session gives "HTTP 401", a redirect is reported as "HTTP 302" rather than followed, and
 * an oversized notifications list gives "Response too large".
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.draretra.portal.Portal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHttpTest {
  @Test public void onlyAPlain200WithinTheLimitIsRead() throws Exception {
    Portal portal = Host.portal();
    // Neither a bearer token nor a cookie, so the session endpoint refuses.
    assertEquals("HTTP 401", assertThrows(IOException.class, () -> NotificationHttp.request("/api/notification-session", null, null, true)).getMessage());

    portal.server.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().set("Location", "/api/app-release?role=customer");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    // The Location points at a real endpoint, yet the 302 itself is the error.
    assertEquals("HTTP 302", assertThrows(IOException.class, () -> NotificationHttp.request("/moved", null, null, false)).getMessage());
    portal.server.removeContext("/moved");

    JSONArray events = new JSONArray();
    // 300 events with 300-character bodies, about 90,000 characters of body text alone, are meant
    // to exceed the read limit.
    for (int id = 1; id <= 300; id++) events.put(new JSONObject().put("id", id).put("user", "Asha Verma").put("title", "Update").put("body", "x".repeat(300)).put("customer", "C-1"));
    Files.writeString(new File(portal.data, "events.json").toPath(), events.toString());
    Portal.start(portal.data);
    String token = Host.token();
    assertEquals("Response too large", assertThrows(IOException.class, () -> NotificationHttp.request("/api/notifications?after=0", token, null, false)).getMessage());
  }
}
