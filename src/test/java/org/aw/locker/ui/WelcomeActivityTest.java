/*
 * Robolectric tests drive WelcomeActivity through first-run pattern setup and through a later
 * launch. The first test draws patterns on the welcome PatternView and checks the prompt after
 * each one. It then checks the saved preferences and the usage-access gate before MainActivity
 * starts with the setup extra. The second test seeds the same preferences, waits out the splash
 * delay, builds MainActivity from the started intent, finds the LockService start it requested and
 * unlocks through that service's lock screen. Both tests share the application and its
 * preferences, and the drawing and service helpers come from LockServiceTest.
 */
package org.aw.locker.ui;

import static org.aw.locker.lock.LockServiceTest.draw;
import static org.aw.locker.lock.LockServiceTest.lockScreen;
import static org.aw.locker.lock.LockServiceTest.startLockService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.lock.LockService;
import org.aw.locker.lock.PatternView;
import org.aw.locker.util.PrefUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the setupText label, which the activity rewrites after every drawn pattern, so each
     * assertion sees the prompt for the latest stroke.
     */
    private String text(WelcomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.setupText)).getText().toString();
    }

    /**
     * Sets the usage-stats app op for this package's uid on the shadow AppOpsManager; the first
     * test treats MODE_DEFAULT as not granted and MODE_ALLOWED as granted.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void firstRunSavesTheConfirmedPatternAndAsksForUsageAccess() {
        usageAccess(AppOpsManager.MODE_DEFAULT);
        // Seeds a device account so the email field can be prefilled; the check on edtEnterEmail
        // depends on it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        PatternView pattern = activity.findViewById(R.id.welcomePatternView);

        // Only three cells is too short, so the prompt asks for at least four points and nothing
        // is kept.
        draw(pattern, 0, 1, 2);
        assertEquals(activity.getString(R.string.txt_draw_4_point), text(activity));
        // A valid first pattern of four cells moves the prompt to asking for it a second time.
        draw(pattern, 0, 1, 2, 5);
        assertEquals(activity.getString(R.string.txt_draw_two), text(activity));
        // Cells 0,1,2,4 differ from the first pattern 0,1,2,5, so the prompt reports a mismatch
        // and no pattern is stored yet.
        draw(pattern, 0, 1, 2, 4);
        assertEquals(activity.getString(R.string.pattern_change_not_match), text(activity));
        assertNull(new PrefUtils(app).getString(R.string.pref_key_pattern));
        draw(pattern, 0, 1, 2, 5);

        PrefUtils prefs = new PrefUtils(app);
        // The pattern is stored as its cell indices joined as digits: cells 0,1,2,5 become "0125".
        assertEquals("0125", prefs.getString(R.string.pref_key_pattern));
        assertEquals(app.getString(R.string.pref_val_lock_type_pattern), prefs.getString(R.string.pref_key_lock_type));
        assertEquals("3", prefs.getString(R.string.pref_key_pattern_size));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupTwoGroup).getVisibility());
        assertEquals("me@example.com", ((TextView) activity.findViewById(R.id.edtEnterEmail)).getText().toString());

        // Without usage access, Next asks for it and Turn on opens its settings page.
        ResolveInfo settings = new ResolveInfo();
        // Gives ACTION_USAGE_ACCESS_SETTINGS a resolvable target in the shadow package manager, so
        // the intent fired by Turn on has a handler to start.
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.name = "UsageAccessSettings";
        settings.activityInfo.applicationInfo = new ApplicationInfo();
        settings.activityInfo.packageName = settings.activityInfo.applicationInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        activity.findViewById(R.id.btnNextSetup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTurnOnNow).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once usage access is allowed, Next skips the dialog and goes straight to MainActivity.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.btnNextSetup).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("setup", false));
    }

    @Test
    public void laterLaunchOpensMainActivityBehindTheLockScreen() {
        PrefUtils prefs = new PrefUtils(app);
        // Seeds what a finished setup leaves: the flag under this key plus pattern, lock type and
        // size, so the activity shows its loading logo instead of setup.
        prefs.put("5xx18012018", true);
        prefs.putString(R.string.pref_key_pattern, "0125");
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        prefs.putString(R.string.pref_key_pattern_size, "3");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLogo).getVisibility());
        // Advances the main looper 1500 ms so the delayed start of MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent show = null;
        // Drains every started service and keeps the last LockService intent, ignoring any other
        // services MainActivity starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LockService.class.getName().equals(i.getComponent().getClassName())) {
                show = i;
            }
        }
        LockService service = startLockService(show);
        View lock = lockScreen();
        PatternView pattern = lock.findViewById(R.id.lockPatternView);
        // A wrong pattern shows the wrong-pattern message and does not close the lock screen.
        draw(pattern, 0, 1, 2, 4);
        assertEquals(app.getString(R.string.txt_lock_wrong), ((TextView) lock.findViewById(R.id.lockMessage)).getText().toString());
        // After 600 ms the drawn pattern has been cleared to an empty string, ready for another
        // try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", pattern.getPatternString());
        // The right pattern removes the lock screen, and the service stops itself.
        draw(pattern, 0, 1, 2, 5);
        assertNull(lockScreen());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With app lock off (4xx), MainActivity opens without its lock screen.
        prefs.put("4xx18012018", false);
        // Clears earlier starts so the loop below checks only what the second MainActivity starts;
        // it also passes when no service starts at all.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(LockService.class.getName(), i.getComponent().getClassName());
        }
    }
}
