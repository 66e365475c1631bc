// Stand-in for Crashlytics (not served): logs the exceptions it is given and keeps them in memory.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final List<Throwable> LOGGED = new ArrayList<>();

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
        synchronized (LOGGED) {
            LOGGED.add(throwable);
        }
    }

    public static List<Throwable> getLoggedExceptions() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }
}
