/*
 * Shows a long toast reading "Power Connected" for every broadcast it receives, whatever the
 * intent's action.
 */
package org.aw.locker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class PowerConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Power Connected", Toast.LENGTH_LONG).show();
    }
}
