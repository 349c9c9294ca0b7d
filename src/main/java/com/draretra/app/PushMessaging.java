/*
 * Treats each push message as a signal only: it reads an event id, fetches that event from the
 * server with the stored session token, and posts a notification only when the matching event
 * comes back. Settings and tokens live in the private "message-notifications" preferences, which
 * onNewToken writes and onMessageReceived reads. show posts the notification first, then replaces
 * it in place when a larger image can be downloaded.
 */
package com.draretra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessaging extends FirebaseMessagingService {
    /**
     * Stores the new device token and clears the saved fingerprint; when a binding is stored, the
     * token is also posted to the server and any failure is ignored.
     */
    @Override public void onNewToken(String token) {
        SharedPreferences preferences = getSharedPreferences("message-notifications", MODE_PRIVATE);
        preferences.edit().putString("fcmDeviceToken", token).remove("pushFingerprint").apply();
        String binding = preferences.getString("pushBinding", "");
        if (binding.isEmpty()) return;
        try { NotificationHttp.post("/api/push/token", new JSONObject().put("binding", binding).put("token", token), null); }
        catch (Exception ignored) {}
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        SharedPreferences preferences = getSharedPreferences("message-notifications", MODE_PRIVATE);
        if (!preferences.getBoolean("enabled", false)) return;
        String token = preferences.getString("token", "");
        if (token.isEmpty()) return;
        try {
            // A missing or non-numeric eventId makes parseLong throw, which the catch below
            // swallows, so the message is dropped silently.
            long eventId = Long.parseLong(message.getData().get("eventId"));
            if (eventId < 1) return;
            boolean activity = "activity".equals(message.getData().get("stream"));
            long afterId = eventId - 1;
            String query = activity
                ? "after=9007199254740991&activityAfter=" + afterId
                : "after=" + afterId;
            JSONArray events = NotificationHttp.request("/api/notifications?" + query, token, null, false).getJSONArray("events");
            // Activity events use separate ids on the server: eventId 7 from the activity stream
            // is matched against id 1000000007, while a plain eventId 7 stays 7.
            long expectedServerId = activity ? 1000000000L + eventId : eventId;
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                if (event.getLong("id") == expectedServerId
                    && token.equals(preferences.getString("token", ""))) {
                    show(event, token);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    private void show(JSONObject event, String token) throws Exception {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        manager.createNotificationChannel(new NotificationChannel("new-messages", "Messages and work updates", NotificationManager.IMPORTANCE_HIGH));
        int eventId = event.getInt("id");
        Intent intent = new Intent(this, MainActivity.class)
            .putExtra("customer", event.getString("customer"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The event id as request code keeps each notification's PendingIntent distinct, so
        // tapping one opens with its own customer extra.
        PendingIntent pending = PendingIntent.getActivity(this, eventId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Team builds download the sender's avatar and other builds use the app logo; a null
        // result from either falls back to the drawn placeholder.
        Bitmap avatar = "team".equals(BuildConfig.APP_ROLE)
            ? NotificationImages.fetch(event.optString("avatar"), token, 128)
            : NotificationImages.logo(this);
        if (avatar == null) avatar = NotificationImages.person();
        Notification.Builder builder = new Notification.Builder(this, "new-messages")
            .setSmallIcon(R.drawable.notification_icon).addExtras(NotificationImages.branding())
            .setLargeIcon(avatar).setContentTitle(event.getString("title")).setContentText(event.getString("body"))
            .setStyle(new Notification.BigTextStyle().bigText(event.getString("body")))
            .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setContentIntent(pending);
        // Offsets the id by 100 after the modulo; event 5 becomes notification 105 and event
        // 1000000005 becomes 1000000105.
        int notificationId = eventId % 2000000000 + 100;
        manager.notify(notificationId, builder.build());
        Bitmap image = NotificationImages.fetch(event.optString("image"), token, 720);
        if (image != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(event.getString("body")));
            // Reposting under the same id replaces the text-only notification, and
            // setOnlyAlertOnce keeps the update from alerting again.
            manager.notify(notificationId, builder.setOnlyAlertOnce(true).build());
        }
    }
}
