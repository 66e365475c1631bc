// Stand-in for Fabric (not served): records the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return kits.length > 0;
    }
}
