/*
 * Drives the PushMessaging service against the portal with push enabled and a bearer token in its
 * preferences. A new token must update the stored binding on the server. An event id must become a
 * notification with title, text and picture whose tap opens the event's customer. The activity
 * stream gets its own notification id. Messages without a usable event id, or arriving while push
 * is off or without a token, must post nothing.
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.draretra.portal.Portal;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
  private Portal portal;
  private PushMessaging service;
  private SharedPreferences preferences;
  private ShadowNotificationManager notifications;

  /** Push is on, with the bearer token that the portal gives the sample session. */
  @Before public void signIn() throws Exception {
    portal = Host.portal();
    service = Robolectric.setupService(PushMessaging.class);
    preferences = service.getSharedPreferences("message-notifications", Context.MODE_PRIVATE);
    preferences.edit().putBoolean("enabled", true).putString("token", Host.token()).commit();
    notifications = shadowOf(service.getSystemService(NotificationManager.class));
  }

  /**
   * Builds a data-only message from alternating key, value arguments.
   */
  private static RemoteMessage message(String... pairs) {
    Bundle data = new Bundle();
    for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    return new RemoteMessage(data);
  }

  @Test public void newTokenUpdatesTheServersBinding() throws Exception {
    // Registers a binding directly with the session cookie and saves its id as the app would.
    JSONObject registration = NotificationHttp.post("/api/push/register", new JSONObject().put("installation", "i-1").put("token", "old").put("role", "customer"), "sc_session=sample-session");
    preferences.edit().putString("pushBinding", registration.getString("binding")).commit();
    // The new token must reach the server on that saved binding.
    service.onNewToken("new");
    assertEquals("new", portal.bindings.get(registration.getString("binding")).getString("token"));
  }

  @Test public void eventBecomesANotificationThatOpensItsCustomer() throws Exception {
    // Event 1 posts under id 101; the same event on the activity stream posts under 1000000101, so
    // the two don't replace each other.
    service.onMessageReceived(message("eventId", "1"));
    Notification notification = notifications.getNotification(101);
    assertEquals("New message from Oak Table Co.", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your order is ready for pickup.", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(shadowOf(notification).getBigPicture());

    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    // The tap intent opens MainActivity, whose open() loads the customer's page.
    MainActivity app = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals(BuildConfig.DEFAULT_SERVER + "/?customer=C-1042", Host.web(app).getUrl());

    service.onMessageReceived(message("eventId", "1", "stream", "activity"));
    assertEquals("Order shipped", notifications.getNotification(1000000101).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void messagesThatCannotBeShownAreDropped() throws Exception {
    // In order: no eventId, a non-numeric id, zero, and an id for which nothing must show.
    service.onMessageReceived(message("stream", "activity"));
    service.onMessageReceived(message("eventId", "one"));
    service.onMessageReceived(message("eventId", "0"));
    service.onMessageReceived(message("eventId", "7"));
    preferences.edit().putBoolean("enabled", false).commit();
    service.onMessageReceived(message("eventId", "1"));
    // Push is on again but the token is empty, which must also drop the message.
    preferences.edit().putBoolean("enabled", true).putString("token", "").commit();
    service.onMessageReceived(message("eventId", "1"));
    assertTrue(notifications.getAllNotifications().isEmpty());
  }
}
