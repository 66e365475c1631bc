/*
 * Drives AppLockService under Robolectric. Each test pushes foreground events into the shadow
 * UsageStatsManager, moves the main looper clock forward by the service's interval, and then reads
 * which LockService start requests came out. Locked packages, saved groups and preference flags
 * are seeded first, through AppLockService, PrefUtils and the group preference files. Unlocks
 * arrive as local broadcasts, so the steps run in this order: seed state, start the service, open,
 * unlock, open again. Some tests flip the same switches through MainActivity's drawer and settings
 * rows. tearDown destroys a service still marked running and then stops it, so no test leaves one
 * behind.
 */
package org.aw.locker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.gson.Gson;

import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.fragments.group.Group;
import org.aw.locker.util.PrefUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    /**
     * The shared Robolectric application; the prefs, services and broadcasts of every test go
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the service the current test built. It stays null in tests that never start
     * one, which tearDown checks before destroying.
     */
    private ServiceController<AppLockService> service;

    @After
    public void tearDown() {
        // Destroy runs the service's own shutdown before stop is called. It is skipped when
        // nothing was built or the service no longer reports running.
        if (AppLockService.isRunning(app) && service != null) service.destroy();
        AppLockService.stop(app);
    }

    private void startService() {
        // Builds and creates the service directly, as if the system had started it; idle(0) then
        // runs whatever create posted to the main looper for the current time.
        service = Robolectric.buildService(AppLockService.class).create();
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs each task due by then;
        // with 0 it only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The package moves to the front; returns the package LockService was asked to lock, or null. */
    private String open(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE);
        // Adds a MOVE_TO_FOREGROUND event stamped now, for the service to find the next time it
        // reads usage events.
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Advances the clock by AppLockService.INTERVAL so the service's scheduled check comes due
        // and handles the event.
        idle(AppLockService.INTERVAL);
        Intent started;
        String locked = null;
        // Drains every queued start request, so requests for other services are dropped and the
        // next call sees only its own. When several LockService starts are queued, the last one's
        // package is returned.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LockService.class.getName())) {
                locked = started.getStringExtra(LockService.EXTRA_PACKAGE);
            }
        }
        return locked;
    }

    private void unlock(String pkg) {
        // Sends the same local broadcast that follows a right password; the service treats the
        // package in the extra as unlocked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LockService.ACTION_UNLOCKED).putExtra(LockService.EXTRA_PACKAGE, pkg));
    }

    /**
     * Days are indexed the way dayIndex counts them, Monday at 0 and Sunday at 6, so days[5] and
     * days[6] are the weekend.
     */
    private static Group group(String name, boolean enabled, String start, String end, boolean... days) {
        Group group = new Group();
        group.setName(name);
        group.setEnabled(enabled);
        group.setStartTime(start);
        group.setEndTime(end);
        group.setActiveDays(days);
        return group;
    }

    private void saveGroup(Group group, String pkg) {
        // Stores the group as JSON under its name in the group list file, then marks pkg true in a
        // preference file named after the group. commit writes at once, so a service started right
        // after reads both.
        PrefUtils.getPreferences(app, "com.aw.locker.list.group").edit().putString(group.getName(), new Gson().toJson(group)).commit();
        PrefUtils.getPreferences(app, "com.aw.locker." + group.getName()).edit().putBoolean(pkg, true).commit();
    }

    private static View settingRow(MainActivity a, int id) {
        // Settings rows are found by the int tag set on each row, not by view id.
        return ((ViewGroup) a.findViewById(R.id.settingFrameLayout)).findViewWithTag(id);
    }

    private static boolean checked(MainActivity a, int id) {
        return ((CompoundButton) settingRow(a, id).findViewById(R.id.navFlag)).isChecked();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.getComponent().getClassName().equals(type.getName())) ;
        return intent;
    }

    /** Drawer row 17, relock after screen off: 0 off, 1 one app, 2 all apps. */
    private static void chooseRelock(MainActivity a, int choice) {
        // Opens the relock dialog, picks the item at choice and confirms with OK, as a user would.
        a.onDrawerItemSelected(17);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsTurnServiceOnAndOffAndAppLockSwitchesLocking() {
        // A stored pattern lock keeps MainActivity from opening its first-run lock type dialog,
        // which would sit over the settings screen.
        new PrefUtils(app).putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        new PrefUtils(app).putString(R.string.pref_key_pattern, "0,1,2,5");
        AppLockService.addLockedPackage(app, "com.mail");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer row 3 selects settings; openPendingFragment and idle(0) make the screen show
        // before its rows are looked up.
        a.onDrawerItemSelected(3);
        a.openPendingFragment();
        idle(0);
        // Clears the start requests made during activity setup, so nextStarted finds only the one
        // the service row sends.
        shadowOf(app).clearStartedServices();

        // Row 0 is the service switch: the click asks for AppLockService and ticks its box in the
        // same step.
        settingRow(a, 0).performClick();
        assertTrue(AppLockService.isRunning(a) && checked(a, 0));
        // the system creates the started service, which tells the activity it runs
        service = Robolectric.buildService(AppLockService.class, nextStarted(AppLockService.class)).create();
        idle(0);
        // The service announces itself with ACTION_STARTED, and that must be the first broadcast
        // recorded.
        assertEquals(AppLockService.ACTION_STARTED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("com.mail", open("com.mail"));

        // Row 9 turns the app lock flag off. The service keeps running but asks LockService for
        // nothing.
        settingRow(a, 9).performClick();
        assertFalse(PrefUtils.getInstance(a).getBoolean("4xx18012018") || checked(a, 9));
        // Another package comes to the front between the two opens of com.mail, so the second one
        // is a real change of foreground app.
        open("com.launcher");
        assertNull(open("com.mail"));

        settingRow(a, 0).performClick();
        // The second click only records a stop request; destroy then plays the system's part
        // before the running state and box are checked.
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle(0);
        assertFalse(AppLockService.isRunning(a) || checked(a, 0));
    }

    @Test
    public void locksMainListAndActiveGroupsAndSeesChangesAtOnce() {
        AppLockService.addLockedPackage(app, "com.mail");
        // Every day set and hours from 12:00 am to 11:59 pm keep the schedule from deciding the
        // result, so only the enabled flag matters.
        boolean[] all = {true, true, true, true, true, true, true};
        saveGroup(group("Work", true, "12:00 am", "11:59 pm", all), "com.chat");
        saveGroup(group("Off", false, "12:00 am", "11:59 pm", all), "com.game");
        startService();
        assertEquals("com.mail", open("com.mail"));
        assertEquals("com.chat", open("com.chat"));
        // The disabled group's package stays open, and so does the app's own package.
        assertNull(open("com.game"));
        assertNull(open(app.getPackageName()));

        // The service sees a package added to the locked list after it started.
        AppLockService.addLockedPackage(app, "com.bank");
        assertEquals("com.bank", open("com.bank"));
        // A new Group with the same name and fields, not the saved object, is passed to
        // removeGroup.
        AppLockService.removeGroup(app, group("Work", true, "12:00 am", "11:59 pm", all));
        open("com.launcher");
        assertNull(open("com.chat"));
    }

    @Test
    public void groupIsActiveOnlyWhenEnabledOnItsDaysAndHours() {
        boolean[] weekdays = {true, true, true, true, true, false, false};
        Group work = group("Work", true, "09:00 am", "05:00 pm", weekdays);
        // Minutes count from midnight: 9 * 60 = 540 is exactly the 09:00 am start and 17 * 60 =
        // 1020 is exactly the 05:00 pm end, so both edges count as active, while 539 and 1021 fall
        // outside.
        assertTrue(AppLockService.isActive(work, 0, 9 * 60));
        assertTrue(AppLockService.isActive(work, 4, 17 * 60));
        // days[5] is false in weekdays, so noon on day 5 is inactive.
        assertFalse(AppLockService.isActive(work, 5, 12 * 60));
        assertFalse(AppLockService.isActive(work, 0, 9 * 60 - 1));
        assertFalse(AppLockService.isActive(work, 0, 17 * 60 + 1));
        // A disabled group is inactive even at noon on a set day.
        assertFalse(AppLockService.isActive(group("Work", false, "09:00 am", "05:00 pm", weekdays), 0, 12 * 60));
        assertEquals(0, AppLockService.dayIndex("Monday"));
        assertEquals(6, AppLockService.dayIndex("Sunday"));
    }

    @Test
    public void unlockedAppRelocksOnLeavingUnlessRelockAfterScreenOffIsOn() {
        AppLockService.addLockedPackage(app, "com.mail");
        AppLockService.addLockedPackage(app, "com.bank");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        assertEquals("com.mail", open("com.mail"));
        unlock("com.mail");
        // With no relock choice stored, leaving the unlocked app asks for nothing, and coming back
        // asks again.
        assertNull(open("com.launcher"));
        assertEquals("com.mail", open("com.mail"));
        service.destroy();

        // relock one app: each app asks once and stays open until the screen turns off, which relocks all of them
        chooseRelock(a, 1);
        startService();
        open("com.mail");
        unlock("com.mail");
        assertEquals("com.bank", open("com.bank"));
        unlock("com.bank");
        // com.mail was unlocked earlier in this mode and stays open after switching away and back.
        assertNull(open("com.mail"));
        // Screen off arrives as a normal broadcast, not a local one, and clears every unlock of
        // this mode.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("com.mail", open("com.mail"));
        unlock("com.mail");
        assertEquals("com.bank", open("com.bank"));

        // relock all apps: one password opens every locked app until the screen turns off
        chooseRelock(a, 2);
        // This screen off clears the unlocks left over from the one-app mode, so the next opens
        // start fresh.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("com.mail", open("com.mail"));
        unlock("com.mail");
        // In all-apps mode, the unlock of com.mail also covers com.bank.
        assertNull(open("com.bank"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("com.mail", open("com.mail"));
        assertEquals("com.bank", open("com.bank"));
    }

    @Test
    public void newAppIsLockedOnlyWhileLockNewAppsIsOn() {
        startService();
        // The flag written here decides whether a newly added package is locked; the two
        // broadcasts on either side of the change show both cases.
        PrefUtils.getInstance(app).put("35xx18012018", true);
        // ACTION_PACKAGE_ADDED carries the package in a package: URI. idle(0) lets the receiver
        // run before the flag changes again.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new")));
        idle(0);
        PrefUtils.getInstance(app).put("35xx18012018", false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        idle(0);
        assertTrue(PrefUtils.getLockedPackages(app).contains("com.new"));
        assertFalse(PrefUtils.getLockedPackages(app).contains("com.other"));
        // Once added to the locked list, the new package is locked on open like any other.
        assertEquals("com.new", open("com.new"));
    }

    @Test
    public void preventUninstallLocksSettingsOnceAdminIsGrantedAndOffRemovesAdmin() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Lets the code under test find which package handles ACTION_SETTINGS, so it has a package
        // to lock.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer row 19 asks for confirmation first. OK leads to a device admin request, not to
        // locking Settings straight away.
        a.onDrawerItemSelected(19);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertFalse(PrefUtils.getLockedPackages(app).contains("com.android.settings"));
        ComponentName admin = new ComponentName(a, MainActivity.AdminPermissionReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Application.DEVICE_POLICY_SERVICE);
        // Marking the admin active and returning RESULT_OK plays the system's part; only after
        // that result is the settings package locked.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(a).receiveResult(request, MainActivity.RESULT_OK, null);
        assertTrue(PrefUtils.getLockedPackages(app).contains("com.android.settings"));

        // Selecting the row again turns the option off and removes the admin.
        a.onDrawerItemSelected(19);
        assertFalse(dpm.isAdminActive(admin));
    }
}
