// Stand-in for Firebase Messaging's service, which needs Google Play services and Google's servers
// that these machines lack. Nothing delivers messages here; a caller hands them to the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
