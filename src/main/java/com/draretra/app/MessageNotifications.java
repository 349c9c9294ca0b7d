package com.draretra.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * FirebasePush stops this service once push is registered or turned off; nothing here starts it.
 */
public class MessageNotifications extends Service {
  @Override public IBinder onBind(Intent intent) { return null; }
}
