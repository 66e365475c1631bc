/*
 * Handles an incoming broadcast. If the start-at-boot preference, or its resource default, is on,
 * it starts AppLockService. It then always starts SecurityService and passes along the received
 * intent's action.
 */
package org.aw.locker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.lock.SecurityService;
import org.aw.locker.util.PrefUtils;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootCompleteReceiver","bootcomplete recevied");

        if(new PrefUtils(context).getBoolean(R.string.pref_key_start_boot,R.bool.pref_def_start_boot)){
            Log.d("BootCompleteReceiver","Starting service");
            AppLockService.start(context);
        }
        Intent myIntent=new Intent(context,SecurityService.class);
        myIntent.setAction(intent.getAction());
        // From Android 8.0 a background app may not call startService, so startForegroundService
        // is used there, and the started service is then expected to call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(myIntent);
        } else{
            context.startForegroundService(myIntent);
        }
    }
}
