/*
 * Writes messages at error level under a fixed tag while the package-level enabled flag is true.
 */
package org.aw.locker.util;

import android.util.Log;

public class DebugLog {

    static boolean enabled = true;

    public static void log(String message){

        if (!enabled) return;
        Log.e("===========",message);
    }
}
