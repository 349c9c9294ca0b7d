// Stand-in for Firebase Messaging's message, which needs Google Play services and Google's servers
// that these machines lack. Its data are the Bundle's string values.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
        }
        return data;
    }
}
