// Stand-in for Firebase Messaging, which needs Google Play services and Google's servers that these
// machines lack. The token is made once for this install and kept until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return instance; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Task.finished(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Task.finished(null);
    }
}
