/*
 * Checks what starts after boot and what SecurityService asks for when it runs. Robolectric only
 * records start requests, so each test reads them back one by one with nextStarted and runs
 * SecurityService by hand when its reaction matters. The start-at-boot preference decides whether
 * BootCompleteReceiver asks for AppLockService along with SecurityService. A stop through
 * AppLockService.stop, or a destroyed lock, changes whether a later SecurityService start asks for
 * the lock again.
 */
package org.aw.locker.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.lock.SecurityService;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.util.PrefUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops the lock so each test begins with it stopped.
        AppLockService.stop(app);
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Consumes one start request and returns its class name, or null when the queue is empty.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void bootStartsLockWhenStartAtBootIsOnAndSecurityServiceAlways() {
        // Start at boot is off for the first half of the test.
        PrefUtils.getInstance(app).put(app.getString(R.string.pref_key_start_boot), false);
        // opening the app starts the lock whatever start at boot says
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's first start request must be SecurityService's; it is run here as the
        // system would, and it asks for the lock.
        Intent security = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SecurityService.class, security).create().startCommand(0, 1);
        assertEquals(AppLockService.class.getName(), nextStarted());
        assertTrue(AppLockService.isRunning(a)); // which the settings' service row shows
        // A fresh service is created and destroyed, ending the running state the way a shutdown
        // would.
        Robolectric.buildService(AppLockService.class).create().destroy(); // the phone shuts down

        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        security = shadowOf(app).getNextStartedService();
        assertEquals(SecurityService.class.getName(), security.getComponent().getClassName());
        // With start at boot off, boot asks for SecurityService alone.
        assertNull(nextStarted());
        // the system runs SecurityService, which must not start the lock either
        Robolectric.buildService(SecurityService.class, security).create().startCommand(0, 1);
        assertNull(nextStarted());

        PrefUtils.getInstance(app).put(app.getString(R.string.pref_key_start_boot), true);
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With start at boot on, AppLockService is requested before SecurityService, in that
        // order.
        assertEquals(AppLockService.class.getName(), nextStarted());
        assertEquals(SecurityService.class.getName(), nextStarted());
    }

    @Test
    public void securityServiceRunsInForegroundAndKeepsTheLockRunning() {
        // onStartCommand must make the service foreground, with a notification on the app's
        // default channel.
        SecurityService service = Robolectric.buildService(SecurityService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(AppLockService.class.getName(), nextStarted());

        AppLockService.stop(app);
        // After stop, a later start of SecurityService asks for no lock.
        Robolectric.buildService(SecurityService.class).create().startCommand(0, 2);
        assertNull(nextStarted());
    }
}
