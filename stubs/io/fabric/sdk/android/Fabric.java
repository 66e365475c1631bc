// Stand-in for Fabric (not served): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "started with " + kits.length + " kit(s)");
    }
}
