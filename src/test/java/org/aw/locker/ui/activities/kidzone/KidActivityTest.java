/*
 * Robolectric tests of KidActivity, which keeps named zones in the "KidZones" shared preferences
 * as JSON arrays of package names and, once a zone is started, shows only those apps. setUp
 * registers two launcher activities and makes AsyncTask work run inline. start seeds a zone and a
 * PIN, builds the activity and, when a zone is given, clicks the first zone row to start it. The
 * tests cover adding, refusing and removing zones, launching a zone app, returning on the home
 * key, surviving recreation, asking for a PIN when none is set, and leaving through the PIN
 * dialog. mainAsksLock then checks whether a MainActivity built from a given intent starts
 * LockService.
 */
package org.aw.locker.ui.activities.kidzone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.*;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.lock.LockService;
import org.aw.locker.model.AppItem;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.util.PrefUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KidActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so app lists are loaded before the next
        // assertion without waiting on background threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two launcher packages exist so that a zone holding only one can be seen to hide the
        // other, as the grid count of 1 shows.
        for (String pkg : new String[]{"com.kid.game", "com.kid.paint"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is registered before its launcher filter is attached, since the filter
            // is added for an existing component.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
    }

    /**
     * A null zone leaves the activity on its zone list, and a null pin leaves no PIN stored; a
     * given zone always holds just com.kid.game.
     */
    private KidActivity start(String zone, String pin) {
        if (zone != null) {
            app.getSharedPreferences("KidZones", 0).edit().putString(zone, "[\"com.kid.game\"]").commit();
        }
        if (pin != null) {
            new PrefUtils(app).putString(R.string.pref_key_pin, pin);
        }
        KidActivity kid = Robolectric.buildActivity(KidActivity.class).setup().get();
        if (zone != null) {
            ((ListView) kid.findViewById(R.id.lvKidZones)).performItemClick(null, 0, 0);
            idle();
        }
        return kid;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The grid is never laid out, so a row view is built from the adapter for each position whose
     * AppItem has that package, and its itemLayout is clicked.
     */
    private static void tap(GridView grid, String pkg) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((AppItem) grid.getItemAtPosition(i)).packageName.equals(pkg)) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemLayout).performClick();
            }
        }
    }

    /**
     * Opens the name dialog with the action button and submits the name with the negative button,
     * which is the submitting button here: a blank name sent this way brings up the empty-name
     * toast.
     */
    private AlertDialog nameZone(KidActivity kid, String name) {
        kid.findViewById(R.id.btnKidAction).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtKidZoneName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void addsZoneWithPickedApps() {
        KidActivity kid = start(null, null);
        nameZone(kid, "Games");
        tap((GridView) kid.findViewById(R.id.gvKidApps), "com.kid.game");
        // The second press of the action button saves the picked apps under the zone name.
        kid.findViewById(R.id.btnKidAction).performClick();
        assertEquals(Collections.singletonList("com.kid.game"), kid.loadList("Games"));
        assertEquals("Games", ((ListView) kid.findViewById(R.id.lvKidZones)).getItemAtPosition(0));
        // Naming an existing zone again and saving with no picks leaves its stored list unchanged.
        nameZone(kid, "Games");
        kid.findViewById(R.id.btnKidAction).performClick();
        assertEquals(Collections.singletonList("com.kid.game"), kid.loadList("Games"));
    }

    @Test
    public void refusesEmptyNameAndRemovesZone() {
        KidActivity kid = start(null, null);
        // This zone is written after the activity is built, so it appears in the list only once
        // showZones reloads it.
        app.getSharedPreferences("KidZones", 0).edit().putString("Old", "[\"com.kid.game\"]").commit();
        // A name of only spaces counts as empty: a toast shows and the activity stays in zone
        // mode.
        nameZone(kid, "  ");
        assertEquals(app.getString(R.string.kid_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(KidActivity.MODE_ZONES, kid.mode);
        kid.showZones();
        ListView zones = kid.findViewById(R.id.lvKidZones);
        // A long press on row 0 deletes the zone from both the preferences and the list.
        zones.getOnItemLongClickListener().onItemLongClick(zones, null, 0, 0);
        assertTrue(kid.getPreferenceKeys().isEmpty());
        assertEquals(0, zones.getCount());
    }

    @Test
    public void startedZoneShowsOnlyItsAppsAndHomeBringsItBack() {
        KidActivity kid = start("Games", "1234");
        GridView grid = kid.findViewById(R.id.gvKidApps);
        assertEquals(1, grid.getCount());
        tap(grid, "com.kid.game");
        assertEquals("com.kid.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A close-system-dialogs broadcast with reason "homekey" is what the started zone reacts
        // to by starting KidActivity again.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(KidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startedZoneSurvivesRecreation() {
        app.getSharedPreferences("KidZones", 0).edit().putString("Games", "[\"com.kid.game\"]").commit();
        new PrefUtils(app).putString(R.string.pref_key_pin, "1234");
        ActivityController<KidActivity> controller = Robolectric.buildActivity(KidActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.lvKidZones)).performItemClick(null, 0, 0);
        idle();
        // Recreation destroys the activity and builds a new one, which must come back in kid mode
        // with the filtered grid.
        controller.recreate();
        idle();
        assertEquals(KidActivity.MODE_KID, controller.get().mode);
        assertEquals(1, ((GridView) controller.get().findViewById(R.id.gvKidApps)).getCount());
        // the destroyed screen stopped watching the home key; only the new one watches
        int watchers = 0;
        // Counts receivers still registered on the application whose filter has
        // ACTION_CLOSE_SYSTEM_DIALOGS.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) watchers++;
        }
        assertEquals(1, watchers);
    }

    @Test
    public void startingZoneWithoutPinAsksToSetOne() {
        // With no PIN stored, starting a zone requests LockService with lockType 2 and leaves the
        // activity in zone mode.
        KidActivity kid = start("Games", null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("lockType", 0));
        assertEquals(KidActivity.MODE_ZONES, kid.mode);
    }

    @Test
    public void leavingZoneNeedsTheRightPin() {
        KidActivity kid = start("Games", "1234");
        kid.onBackPressed();
        Dialog pin = ShadowDialog.getLatestDialog();
        // Digits 1,2,3,5 then Action give a wrong PIN against "1234", so the dialog stays, the
        // activity is not finishing and the entry clears; the next 1,2,3,4 form the right PIN.
        int[] digits = {R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3, R.id.btnNumber5, R.id.btnAction,
                R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3, R.id.btnNumber4};
        for (int id : digits) {
            pin.findViewById(id).performClick();
            if (id == R.id.btnAction) {
                assertTrue(pin.isShowing());
                assertFalse(kid.isFinishing());
                assertEquals("", ((TextView) pin.findViewById(R.id.txtPinCode)).getText().toString());
            }
        }
        pin.findViewById(R.id.btnAction).performClick();
        assertFalse(pin.isShowing());
        assertTrue(kid.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Leaving a zone with the right PIN opens MainActivity through an intent that does not
        // make it start LockService.
        assertFalse(mainAsksLock(main));

        // the zone list's way back opens the main screen as a launch does, so its lock shows
        Robolectric.buildActivity(KidActivity.class).setup().get().onBackPressed();
        assertTrue(mainAsksLock(shadowOf(app).getNextStartedActivity()));
    }

    /**
     * Sets a PIN lock type, clears earlier service starts, builds MainActivity from the intent and
     * returns true as soon as a LockService start is found among the services started since.
     */
    private boolean mainAsksLock(Intent main) {
        new PrefUtils(app).putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pin);
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(LockService.class.getName())) return true;
        }
        return false;
    }
}
