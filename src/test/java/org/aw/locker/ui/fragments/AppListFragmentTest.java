/*
 * Robolectric tests of AppListFragment shown inside MainActivity. setUp installs four launcher
 * apps, two flagged as system, makes AsyncTask work run inline and grants both overlay and usage
 * access. Helpers find the apps page among the child fragments of the fragment in R.id.container,
 * lay out the ExpandableListView so a row can be clicked by its label, and flatten the adapter
 * into a "group: names;" string. Tests check grouping and sort order, the toast, the lock icon and
 * a single analytics event for the first lock, that a lock saved on pause lasts into a new
 * MainActivity, and that a missing permission shows its dialog without applying the tap.
 */
package org.aw.locker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;
import org.aw.locker.util.PrefUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

/**
 * The apps page of the home screen: listing, locking with the permission checks, and saving.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    /**
     * Static so that the static helpers grant and firstLocks can reach it; setUp assigns it again
     * before each test.
     */
    static Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The labels "Zeta" and "alpha" differ in case; the expected "alpha Zeta" order shows
        // sorting ignores case, since a case-sensitive comparison would put the uppercase Z first.
        install(pm, "com.example.zeta", "Zeta", 0);
        install(pm, "com.example.alpha", "alpha", 0);
        install(pm, "com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        // Settings is flagged as a system app, yet the expected listing puts it under Sensitive
        // apps rather than System apps.
        install(pm, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        grant(true, true);
    }

    /**
     * Installs the package and adds a launcher ResolveInfo sharing the same ApplicationInfo, so
     * both package queries and launcher queries see the same label and flags.
     */
    static void install(ShadowPackageManager pm, String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = activity;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    /**
     * Overlay permission goes through ShadowSettings, and usage access is set as MODE_ALLOWED or
     * MODE_IGNORED on the shadow AppOpsManager.
     */
    static void grant(boolean overlay, boolean usage) {
        ShadowSettings.setCanDrawOverlays(overlay);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app.getPackageName(), usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending fragment transactions are committed before the child fragments are
     * searched.
     */
    static AppListFragment appsPage(MainActivity activity) {
        idle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof AppListFragment) {
                return (AppListFragment) f;
            }
        }
        throw new AssertionError("no apps page");
    }

    /** Clicks the row of the app with that name, as the user taps it. */
    static View tap(ExpandableListView list, String name) {
        // The list has no parent layout in a test, so it is measured and laid out at 480 by 4000
        // pixels to create row views; only rows that fit exist, and 4000 pixels holds every row
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View label = row.findViewById(R.id.listName);
            // The id check comes first so group headers, which are not app rows, never have their
            // label cast or compared.
            if (row.getId() == R.id.applist_item_app
                    && name.equals(((android.widget.TextView) label).getText().toString())) {
                row.performClick();
                idle();
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * For example, the default apps give "Sensitive apps: Settings;Installed apps: alpha
     * Zeta;System apps: Clock;".
     */
    static String dump(ExpandableAppAdapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            s.append(adapter.getGroup(g)).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                s.append(' ').append(((AppItem) adapter.getChild(g, c)).appName);
            }
            s.append(';');
        }
        return s.toString();
    }

    @Test
    public void listsGroupedAppsAndTapLocksWithFirstLockEvent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppListFragment page = appsPage(activity);
        assertEquals("Sensitive apps: Settings;Installed apps: alpha Zeta;System apps: Clock;",
                dump(page.adapter));
        // Group 2, the system apps, is expanded as well, which lets tap reach its rows.
        assertTrue(page.listView.isGroupExpanded(2));

        // The event count is taken before the taps, so events logged earlier do not affect the
        // comparison.
        int events = firstLocks();
        View row = tap(page.listView, "alpha");
        assertEquals("alpha locked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_n_small_lock, shadowOf(((ImageView) row.findViewById(R.id.applist_item_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(events + 1, firstLocks());
        tap(page.listView, "Zeta");
        // Locking a second app logs no further event, so only the first lock is counted.
        assertEquals(events + 1, firstLocks());
    }

    static int firstLocks() {
        // Counts log entries exactly equal to the event name, spelled as the app logs it.
        return java.util.Collections.frequency(FirebaseAnalytics.getInstance(app).getLoggedEvents(), "first_lock_sucess");
    }

    @Test
    public void savedLockLastsAfterReopeningAndUnlockRemovesIt() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // a visit to search and back rebuilds the home pages from their saved state
        first.get().openFragment(R.id.container, SearchAppFragment.class, null, true);
        idle();
        first.get().getSupportFragmentManager().popBackStackImmediate();
        tap(appsPage(first.get()).listView, "Zeta");
        // Destroying the activity runs its pause, which is where the lock on Zeta is written to
        // the preferences.
        first.pause().stop().destroy();
        assertTrue(PrefUtils.getLockedPackages(app).contains("com.example.zeta"));

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        AppListFragment page = appsPage(second.get());
        // In the Installed apps group, alpha sorts to child 0 and Zeta to child 1.
        assertTrue(((AppItem) page.adapter.getChild(1, 1)).locked);
        assertFalse(((AppItem) page.adapter.getChild(1, 0)).locked);
        tap(page.listView, "Zeta");
        assertEquals("Zeta unlocked", ShadowToast.getTextOfLatestToast());
        // Pausing alone is enough to write the unlock.
        second.pause();
        assertFalse(PrefUtils.getLockedPackages(app).contains("com.example.zeta"));
    }

    @Test
    public void missingPermissionOpensDialogAndTapIsNotApplied() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppListFragment page = appsPage(activity);
        // The item is taken before the taps so its locked flag can be checked after both refusals.
        AppItem alpha = (AppItem) page.adapter.getChild(1, 0);

        // With overlay permission missing, the tap opens the overlay dialog, and Turn on starts
        // the overlay settings page for a result.
        grant(false, true);
        tap(page.listView, "alpha");
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertEquals(app.getString(R.string.txt_overlay_permission),
                ((android.widget.TextView) overlay.findViewById(R.id.txtPermissionNote)).getText().toString());
        overlay.findViewById(R.id.btnTurnOnNow).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With overlay granted but usage access refused, the same tap opens a different dialog
        // with the usage-access note.
        grant(true, false);
        tap(page.listView, "alpha");
        Dialog usage = ShadowDialog.getLatestDialog();
        assertTrue(usage != overlay && usage.isShowing());
        assertEquals(app.getString(R.string.usage_access_on_item),
                ((android.widget.TextView) usage.findViewById(R.id.txtPermissionNote)).getText().toString());

        assertFalse(alpha.locked);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(PrefUtils.getLockedPackages(app).isEmpty());
    }

    @Test
    public void groupsKeepTheirNamesWhenOneIsEmpty() {
        // Without Settings the Sensitive group is gone, and the expected string lists Settings
        // under system apps, so each group name must still match its contents.
        shadowOf(app.getPackageManager()).removePackage("com.android.settings");
        AppListFragment page = appsPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Installed apps: alpha Zeta;System apps: Clock Settings;", dump(page.adapter));
    }
}
