// Stand-in for Firebase Messaging (not served): holds and logs the auto-init flag the app sets.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.d("FirebaseMessaging", "auto-init " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
