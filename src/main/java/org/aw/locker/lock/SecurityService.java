package org.aw.locker.lock;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.aw.applock.fingerprint.app.locker.R;

/**
 * Foreground service started at boot and by MainActivity: shows its notification on the default
 * channel and starts AppLockService again while the user has left it on; at boot (the receiver's
 * action) BootCompleteReceiver alone decides that, by start at boot.
 */
public class SecurityService extends Service {

    static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_security_service_running))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        if (AppLockService.isTurnedOn(this) && !AppLockService.isRunning(this)
                && (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))) {
            AppLockService.start(this);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
