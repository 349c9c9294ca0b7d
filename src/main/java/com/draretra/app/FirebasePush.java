/*
 * Registers this device's Firebase Cloud Messaging token with the server for the logged-in web
 * session, and turns push off again. register reads the WebView session cookie for the default
 * server and fetches a token asynchronously. On a new thread it then posts the token with a stored
 * installation id and this app's role, fetches a notification session, and saves the results in
 * the "message-notifications" preferences. A static busy flag stops a second call from starting
 * while one is in flight. disable clears the saved push state and deletes the token.
 */
package com.draretra.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.json.JSONObject;

final class FirebasePush {
  private static boolean busy;

  static void register(Activity activity, WebView view, boolean force) {
    // Returns at once while a registration is running, when there is no WebView, or on Android 13
    // and later when notification permission has not been granted.
    if (busy || view == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    SharedPreferences preferences = activity.getSharedPreferences("message-notifications", Context.MODE_PRIVATE);
    String cookie = CookieManager.getInstance().getCookie(BuildConfig.DEFAULT_SERVER);
    // A missing cookie or one without sc_session means no logged-in session, so nothing is
    // registered.
    if (cookie == null || !cookie.contains("sc_session=")) return;
    // The session cookie hash tells whether this login has already been registered.
    String fingerprint = Integer.toHexString(cookie.hashCode());
    // force skips the fingerprint comparison so the same login is registered again.
    if (!force && fingerprint.equals(preferences.getString("pushFingerprint", ""))) return;
    // Set before the asynchronous token request, and cleared either on token failure or in the
    // worker thread's finally.
    busy = true;
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        busy = false;
        return;
      }
      String token = task.getResult();
      // The two HTTP requests run on their own thread, not in the completion listener.
      new Thread(() -> {
        try {
          String installation = preferences.getString("pushInstallation", "");
          // The installation id is created once and then reused for every later registration.
          if (installation.isEmpty()) {
            installation = UUID.randomUUID().toString();
            preferences.edit().putString("pushInstallation", installation).apply();
          }
          JSONObject registration = NotificationHttp.post("/api/push/register", new JSONObject().put("installation", installation).put("token", token).put("role", BuildConfig.APP_ROLE), cookie);
          JSONObject session = NotificationHttp.request("/api/notification-session", null, cookie, true);
          // Saved only after both requests succeed; any exception, such as a missing "binding"
          // field, skips this write and keeps the old fingerprint so a later call tries again.
          preferences.edit().putString("fcmDeviceToken", token).putString("pushBinding", registration.getString("binding")).putString("token", session.getString("token")).putString("user", session.getString("user")).putString("pushFingerprint", fingerprint).putBoolean("enabled", true).apply();
          // Once push is registered, the MessageNotifications service is stopped and notification
          // id 1 is cancelled on the UI thread.
          activity.runOnUiThread(() -> {
            activity.stopService(new Intent(activity, MessageNotifications.class));
            activity.getSystemService(NotificationManager.class).cancel(1);
          });
        } catch (Exception ignored) {
        } finally {
          busy = false;
        }
      }).start();
    });
  }

  static void disable(Activity activity) {
    SharedPreferences preferences = activity.getSharedPreferences("message-notifications", Context.MODE_PRIVATE);
    // Removing pushFingerprint makes the next register call with the same cookie go through
    // instead of being skipped.
    preferences.edit().putBoolean("enabled", false).remove("pushFingerprint").remove("token").remove("pushBinding").apply();
    FirebaseMessaging.getInstance().deleteToken();
    activity.stopService(new Intent(activity, MessageNotifications.class));
    activity.getSystemService(NotificationManager.class).cancelAll();
  }
}
