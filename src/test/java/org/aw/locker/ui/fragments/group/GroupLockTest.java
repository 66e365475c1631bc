/*
 * Robolectric tests for the lock group screen that MainActivity opens from its drawer. Each group
 * is stored twice. One copy is Gson JSON under the group's name in the com.aw.locker.list.group
 * preferences. The other is a preferences file named com.aw.locker plus the group name, mapping
 * each locked package to true. The tests cover default groups, the two-step create form with its
 * checks, app list and search, saving, editing, renaming, the switch and removal. setUp installs
 * four launchable apps and makes AsyncTasks run inline, so idling the main looper finishes each
 * step.
 */
package org.aw.locker.ui.fragments.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.gson.Gson;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.util.PrefUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The lock groups screen, opened from the drawer's auto lock row (id 10). */
@RunWith(RobolectricTestRunner.class)
public class GroupLockTest {
    /**
     * Set by open and replaced on each call, so a second open in a test works on a new activity.
     */
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // AsyncTask background work runs on the calling thread, so app and group loads finish
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        // Two system apps and two user apps, so the lists have more than one group.
        install(app, "com.android.settings", "Settings", true);
        install(app, "com.example.chat", "Chat", false);
        install(app, "com.example.notes", "Notes", false);
        install(app, "com.example.clock", "Clock", true);
    }

    /**
     * Installs a package and a launcher ResolveInfo for it, so both package queries and queries
     * for launchable activities find it; labels use nonLocalizedLabel so no resources are needed.
     */
    private static void install(Context app, String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks the system apps; user apps carry no flags.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onDrawerItemSelected(10);
        activity.openPendingFragment();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Every click is followed by idling, so the screen's posted work and fragment changes
        // finish.
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private Group stored(String name) {
        // Returns null when nothing is stored under the name, since getString then returns null
        // and Gson maps null to null.
        return new Gson().fromJson(prefs("com.aw.locker.list.group").getString(name, null), Group.class);
    }

    private ListView list() {
        return activity.findViewById(R.id.lvGroup);
    }

    private int indexOf(String name) {
        // Returns -1 when no group has the name.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((Group) list().getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    private View row(String name) {
        // Builds a new row view from the adapter instead of reading an attached child, so it
        // reflects the current data; clicks on it reach the listeners the adapter sets.
        return list().getAdapter().getView(indexOf(name), null, list());
    }

    private void pickTime(int id, int hour, int minute) {
        click(id);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker before the positive button fires, so the screen receives the
        // given hour and minute.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String continueToast() {
        // Toasts are reset first, so the return is null when continue shows none.
        ShadowToast.reset();
        click(R.id.btnSetupContinue);
        return ShadowToast.getTextOfLatestToast();
    }

    private void fillValidForm(String name) {
        click(R.id.btnCreateGroup);
        ((EditText) activity.findViewById(R.id.edtGroupName)).setText(name);
        // 08:00 to 17:30 with Saturday set is a valid form, so continue moves to step two.
        pickTime(R.id.txtStartTime, 8, 0);
        pickTime(R.id.txtEndTime, 17, 30);
        click(R.id.btnSaturday);
        click(R.id.btnSetupContinue);
    }

    /** Taps the app row of the step-two list (or the search list) showing that package. */
    private AppItem tapApp(int listId, String pkg) {
        ExpandableListView lv = activity.findViewById(listId);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // Walks every group and child and clicks the first row for the package; the item is
        // returned so tests can read its locked flag.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                AppItem item = (AppItem) adapter.getChild(g, c);
                if (item.packageName.equals(pkg)) {
                    // getChildView builds a fresh row; the click goes to its app item view.
                    adapter.getChildView(g, c, false, null, lv).findViewById(R.id.applist_item_app).performClick();
                    idle();
                    return item;
                }
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    private void grantPermissions() {
        // Grants both overlay drawing and usage stats access, after which lock taps go through
        // instead of opening PermissionDialog.
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void firstOpenWritesAndListsDefaultGroups() {
        open();
        // First open writes three default groups, both to the list and to the stored JSON.
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(3, prefs("com.aw.locker.list.group").getAll().size());
        // Default groups list packages that are not installed here.
        assertTrue(prefs("com.aw.locker.Social").getBoolean("com.whatsapp", false));
        assertTrue(prefs("com.aw.locker.Work").getBoolean("com.google.android.gm", false));
        View kid = row("Kid");
        assertEquals("Kid", ((TextView) kid.findViewById(R.id.groupName)).getText().toString());
        // The row shows times on a 12-hour clock in lower case, so 18:00 shows as 06:00 pm.
        assertEquals("06:00 pm", ((TextView) kid.findViewById(R.id.txtStartTime)).getText().toString());
        assertEquals("10:00 pm", ((TextView) kid.findViewById(R.id.txtEndTime)).getText().toString());
        assertFalse(((Switch) kid.findViewById(R.id.btnTurn)).isChecked());
        // An active day gets a background and an inactive one gets none; Kid is active on Friday
        // and not on Sunday.
        assertNotNull(kid.findViewById(R.id.txtFriday).getBackground());
        assertNull(kid.findViewById(R.id.txtSunday).getBackground());
    }

    @Test
    public void continueShowsToastAndStaysOnInvalidForm() {
        open();
        click(R.id.btnCreateGroup);
        assertEquals(activity.getString(R.string.txt_setup_group), text(R.id.txtTitleAutoLock));
        // The checks run in order, and an empty name fails first.
        assertEquals(activity.getString(R.string.txt_invalid_groupname), continueToast());
        ((EditText) activity.findViewById(R.id.edtGroupName)).setText("Night");
        pickTime(R.id.txtStartTime, 22, 0);
        // A start time with no end time fails with the input-time message.
        assertEquals(activity.getString(R.string.txt_input_time), continueToast());
        pickTime(R.id.txtEndTime, 6, 0);
        // 22:00 to 06:00 crosses midnight and is rejected.
        assertEquals(activity.getString(R.string.txt_invalid_time), continueToast());
        pickTime(R.id.txtEndTime, 22, 0);
        // An end equal to the start, 22:00 to 22:00, is rejected too.
        assertEquals(activity.getString(R.string.txt_invalid_time), continueToast());
        // After every failed continue, the form stays on step one with the app list hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeGroup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appList).getVisibility());
    }

    @Test
    public void validFormShowsAppListWherePermittedTapsLockAndSearchFilters() {
        open();
        fillValidForm("Study");
        // A valid form shows the app list and the create button that saves the group.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCreateGroup).getVisibility());

        AppItem chat = tapApp(R.id.appList, "com.example.chat");
        // Without the permissions, a tap opens PermissionDialog and leaves the app unlocked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertFalse(chat.locked);
        grantPermissions();
        tapApp(R.id.appList, "com.example.chat");
        // The returned AppItem is the one the adapter holds, so the flag set by the second tap is
        // seen here.
        assertTrue(chat.locked);

        click(R.id.btnSearchGroupApp);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parentSearchGroup).getVisibility());
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("not");
        // "not" matches only Notes, so every result row must be that package and at least one must
        // show.
        ExpandableListAdapter found = ((ExpandableListView) activity.findViewById(R.id.lvSearchAppList)).getExpandableListAdapter();
        int shown = 0;
        for (int g = 0; g < found.getGroupCount(); g++) {
            for (int c = 0; c < found.getChildrenCount(g); c++) {
                assertEquals("com.example.notes", ((AppItem) found.getChild(g, c)).packageName);
                shown++;
            }
        }
        assertTrue(shown > 0);

        // a tap on a search result locks that app in the group's list
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.edtSearch));
        AppItem notes = tapApp(R.id.lvSearchAppList, "com.example.notes");
        assertTrue(notes.locked);
        click(R.id.btnCreateGroup);
        // Create writes the staged lock into the Study preferences file.
        assertTrue(prefs("com.aw.locker.Study").getBoolean("com.example.notes", false));
    }

    @Test
    public void acceptSavesLocksAndGroupThenListsIt() {
        open();
        grantPermissions();
        fillValidForm("Study");
        tapApp(R.id.appList, "com.example.chat");
        // leaving the app and coming back keeps the staged tap
        controller.pause().stop().restart().resume();
        idle();
        click(R.id.btnCreateGroup);

        // Saving shows the app-locked toast.
        assertEquals(activity.getString(R.string.txt_app_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("com.aw.locker.Study").getBoolean("com.example.chat", false));
        Group study = stored("Study");
        // Times are stored on a 12-hour clock in upper case, so 17:30 becomes 05:30 PM.
        assertEquals("08:00 AM", study.getStartTime());
        assertEquals("05:30 PM", study.getEndTime());
        assertTrue(study.isEnabled());
        // The Saturday button set index 5 of the active days; index 6 stays off.
        assertTrue(study.getActiveDays()[5]);
        assertFalse(study.getActiveDays()[6]);
        // The new group joins the three defaults, and the title returns to the group list.
        assertEquals(4, list().getAdapter().getCount());
        assertTrue(indexOf("Study") >= 0);
        assertEquals(activity.getString(R.string.txt_group), text(R.id.txtTitleAutoLock));
    }

    @Test
    public void editingGroupWithoutTapsKeepsItsAppsAndEnablesIt() {
        open();
        // Tapping a row opens the form filled with that group's stored name and times.
        list().performItemClick(row("Work"), indexOf("Work"), 0);
        idle();
        assertEquals("Work", text(R.id.edtGroupName));
        assertEquals("09:00 AM", text(R.id.txtStartTime));
        click(R.id.btnSetupContinue);
        click(R.id.btnCreateGroup);

        // With no app tapped, create shows the no-app toast yet still saves the group, enabled and
        // with its stored apps.
        assertEquals(activity.getString(R.string.txt_no_app_seleted), ShadowToast.getTextOfLatestToast());
        assertTrue(stored("Work").isEnabled());
        assertTrue(prefs("com.aw.locker.Work").getBoolean("com.google.android.gm", false));
        // Saving an edited group replaces it instead of adding one.
        assertEquals(3, list().getAdapter().getCount());

        // renamed, the group is stored once, under its new name
        list().performItemClick(row("Work"), indexOf("Work"), 0);
        idle();
        ((EditText) activity.findViewById(R.id.edtGroupName)).setText("Office");
        click(R.id.btnSetupContinue);
        click(R.id.btnCreateGroup);
        // The old JSON entry and the old per-group preferences file are both emptied, and the
        // count stays at three.
        assertNull(stored("Work"));
        assertTrue(prefs("com.aw.locker.Work").getAll().isEmpty());
        assertEquals("09:00 AM", stored("Office").getStartTime());
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void switchIsStoredAndEditModeRemovesGroup() {
        open();
        ((Switch) row("Kid").findViewById(R.id.btnTurn)).setChecked(true);
        // Checking the switch on a freshly built row writes the enabled flag to the stored JSON
        // straight away.
        assertTrue(stored("Kid").isEnabled());

        click(R.id.btnEdit);
        // In edit mode, the button reads cancel and each row shows its minus icon.
        assertEquals(activity.getString(R.string.txt_cancel), text(R.id.btnEdit));
        View social = row("Social");
        assertEquals(View.VISIBLE, social.findViewById(R.id.iconMinus).getVisibility());
        social.findViewById(R.id.iconMinus).performClick();
        // Removal clears both stores and drops the row from the list.
        assertNull(stored("Social"));
        assertTrue(prefs("com.aw.locker.Social").getAll().isEmpty());
        assertEquals(2, list().getAdapter().getCount());

        // A new activity still lists two groups, so the removal was stored.
        open();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void editWithNoGroupShowsEmptyToast() {
        // The test expects this preference, set before the first open, to leave the screen with no
        // groups.
        PrefUtils.getInstance(RuntimeEnvironment.getApplication()).putBoolean("11xx18012018", true);
        open();
        click(R.id.btnEdit);
        assertEquals(activity.getString(R.string.txt_group_empty), ShadowToast.getTextOfLatestToast());
        // With nothing to edit, the button keeps its edit label.
        assertEquals(activity.getString(R.string.txt_edit), text(R.id.btnEdit));
    }
}
