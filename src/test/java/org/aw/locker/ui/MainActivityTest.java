/*
 * Exercises MainActivity through its drawer, settings screen, dialogs and back handling under
 * Robolectric. Drawer rows are tapped by position, found from an id through
 * NavigationAdapter.indexOfId; settings rows are found by their int tags; dialogs are reached as
 * the latest AlertDialog or Dialog shown. After each tap the main looper is idled, so posted
 * fragment changes and dialogs exist before they are read. Most checks compare the stored
 * PrefUtils flag with the row's check box, or look at the fragment or activity that was started.
 */
package org.aw.locker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.ui.dialog.ExitAppDialog;
import org.aw.locker.ui.dialog.FakeErrorDialog;
import org.aw.locker.ui.dialog.RateUsDialog;
import org.aw.locker.ui.fragments.MainFragment;
import org.aw.locker.ui.fragments.SettingBaseFragment;
import org.aw.locker.util.PrefUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup runs create, start and resume; idling afterwards runs what those steps posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NavigationAdapter menu(MainActivity a) {
        return (NavigationAdapter) ((ListView) a.findViewById(R.id.navigation_drawer)).getAdapter();
    }

    /** Taps the drawer row of that id. */
    private static void tap(MainActivity a, int id) {
        ListView list = a.findViewById(R.id.navigation_drawer);
        // Clicks by the position indexOfId gives for the id, so the tap follows the row wherever
        // the adapter places it.
        list.performItemClick(null, menu(a).indexOfId(id), 0);
        idle();
    }

    private static boolean checked(MainActivity a, int id) {
        NavigationAdapter m = menu(a);
        // Builds a fresh row view from the adapter instead of reading the one on screen, so the
        // box shows the adapter's current state.
        View row = m.getView(m.indexOfId(id), null, null);
        return ((CompoundButton) row.findViewById(R.id.navFlag)).isChecked();
    }

    /** The settings row of that id (SettingFragment tags each row with it). */
    private static View settingRow(MainActivity a, int id) {
        return ((ViewGroup) a.findViewById(R.id.settingFrameLayout)).findViewWithTag(id);
    }

    private static boolean pref(MainActivity a, String key) {
        return PrefUtils.getInstance(a).getBoolean(key);
    }

    private static void clickChoiceThenOk(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A negative item skips the choice, so OK is pressed with nothing picked.
        if (item >= 0) shadowOf(d).clickOnItem(item);
        // OK is pressed only if picking an item did not already close the dialog.
        if (d.isShowing()) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawerOpensScreensAndTogglesFollowFlags() {
        MainActivity a = start();
        assertTrue(a.getCurrentFragment() instanceof MainFragment);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation; selecting a row then closes it with animation.
        drawer.openDrawer(Gravity.START, false);
        tap(a, 3);
        // 40 steps of 20 ms give the closing slide 800 ms of clock, with computeScroll driving
        // each step.
        for (int i = 0; i < 40; i++) { // let the drawer slide shut
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(a.getCurrentFragment() instanceof SettingBaseFragment);
        tap(a, 13);
        // Row 13 sets this stored flag and its tick together, and the second tap clears both.
        assertTrue(pref(a, "17xx18012018"));
        assertTrue(checked(a, 13));
        // the row says what the tick does: the pattern is hidden while drawn
        View stealthRow = menu(a).getView(menu(a).indexOfId(13), null, null);
        assertEquals("Invisible pattern", ((TextView) stealthRow.findViewById(R.id.navTitle)).getText().toString());
        tap(a, 18);
        // Row 18's tick follows its flag, whatever value the tap left.
        assertEquals(pref(a, "35xx18012018"), checked(a, 18));
        tap(a, 13);
        assertFalse(pref(a, "17xx18012018"));
        assertFalse(checked(a, 13));
    }

    @Test
    public void homeShowsAppsAndMediaArgumentOpensVault() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        ViewPager pager = a.findViewById(R.id.pager);
        // Home has two pages, with apps on the first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Row 12 switches to the second page and leaves pendingMediaTab set.
        tap(a, 12);
        pager = a.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(MainFragment.pendingMediaTab);

        // a search sent to the home screen finds no app list to hand to, and is ignored
        tap(a, 1);
        // newIntent delivers the search to the running activity, which must stay on MainFragment.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alpha"));
        assertTrue(a.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void settingsListRunsActionsAndClosesByBack() {
        MainActivity a = start();
        tap(a, 3);
        // The starting value is read first, so the check holds whichever way the default is.
        boolean appLock = pref(a, "4xx18012018");
        settingRow(a, 9).performClick();
        assertEquals(!appLock, pref(a, "4xx18012018"));
        assertEquals(!appLock, ((CompoundButton) settingRow(a, 9).findViewById(R.id.navFlag)).isChecked());
        // After this click, start at boot reads false against its resource default.
        settingRow(a, -1).performClick();
        assertFalse(new PrefUtils(a).getBoolean(R.string.pref_key_start_boot, R.bool.pref_def_start_boot));
        // fake error asks first, then the check box follows the stored flag
        settingRow(a, 20).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FakeErrorDialog);
        d.findViewById(R.id.btnEnableFakeError).performClick();
        idle();
        assertTrue(pref(a, "36xx18012018"));
        assertTrue(((CompoundButton) settingRow(a, 20).findViewById(R.id.navFlag)).isChecked());
        settingRow(a, 20).performClick();
        assertFalse(pref(a, "36xx18012018"));
        a.findViewById(R.id.btnBackSetting).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void languageNeedsAChoiceThenReopensMain() {
        MainActivity a = start();
        tap(a, 3);
        settingRow(a, 14).performClick();
        // OK with no language picked starts nothing.
        clickChoiceThenOk(-1);
        assertNull(shadowOf(a).getNextStartedActivity());
        settingRow(a, 14).performClick();
        // Item 2 applies the ca_ES locale and restarts MainActivity.
        clickChoiceThenOk(2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new java.util.Locale("ca", "ES"), a.getResources().getConfiguration().locale);
    }

    @Test
    public void backAsksRatingUntilDeclinedThenConfirmsExit() {
        MainActivity a = start();
        // The first Back offers a rating; No thanks stores a flag and finishes the activity.
        a.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateUsDialog);
        rate.findViewById(R.id.btnNoThank).performClick();
        assertTrue(pref(a, "10xx18012018") && a.isFinishing());

        // The flag stored by No thanks carries over to a new activity, so Back now opens the exit
        // dialog instead.
        MainActivity b = start();
        b.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitAppDialog);
        idle();
        // After idling, the exit dialog's ad area is GONE.
        assertEquals(View.GONE, exit.findViewById(R.id.nativeAdsFromExitDialog).getVisibility());
        exit.findViewById(R.id.btnCancelExitApp).performClick();
        assertFalse(exit.isShowing() || b.isFinishing());
        b.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnExitApp).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void shareSendsEditedTextAndRateNeedsAStore() {
        MainActivity a = start();
        tap(a, 21);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = d.findViewById(R.id.share_dialog_et_content);
        // The default share text includes the app's package; the edited field text is what gets
        // sent.
        assertTrue(text.getText().toString().contains("com.aw.applock.fingerprint.app.locker"));
        text.setText("edited");
        clickChoiceThenOk(-1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("edited", send.getStringExtra(Intent.EXTRA_TEXT));

        tap(a, 22);
        // With nothing able to handle a market link, the rate row starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Once something resolves the market URI, the same row opens it.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, store);
        tap(a, 22);
        assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void relockChoiceAndIntruderSelfieToggle() {
        MainActivity a = start();
        tap(a, 17);
        clickChoiceThenOk(2);
        // Relock choices 2 and 0 store different values under the same key; the other flag and the
        // tick are set for 2 and cleared for 0, the off choice.
        assertEquals(6688, PrefUtils.getInstance(a).getInt("34xx18012018", 0));
        assertTrue(pref(a, "30xx18012018") && checked(a, 17));
        tap(a, 17);
        clickChoiceThenOk(0);
        assertEquals(6668, PrefUtils.getInstance(a).getInt("34xx18012018", 0));
        assertFalse(pref(a, "30xx18012018") || checked(a, 17));

        tap(a, 23);
        // Without camera and storage permission, row 23 asks for them first.
        assertEquals(246, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(a.getApplication()).grantPermissions(perms);
        // Feeding the grant back opens the choice dialog; item 2 is stored under 40xx18012018, and
        // the flag and tick turn on.
        a.onRequestPermissionsResult(246, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(2, PrefUtils.getInstance(a).getInt("40xx18012018", 0));
        assertTrue(pref(a, "37xx18012018") && checked(a, 23));
        tap(a, 23);
        assertFalse(pref(a, "37xx18012018") || checked(a, 23));
    }

    @Test
    public void proStaysLockedUnlessTheStoreReportsItPaid() throws Exception {
        MainActivity a = start();
        tap(a, 15);
        // Tapping the pro row alone neither sets the flag nor removes the row.
        assertFalse(pref(a, "24xx18012018"));
        assertTrue(menu(a).indexOfId(15) >= 0);
        // test-only: the store answers with a paid VIP purchase
        a.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"vip\"}", "")));
        // The paid purchase sets the flag and removes the row, so indexOfId gives -1.
        assertTrue(pref(a, "24xx18012018"));
        assertEquals(-1, menu(a).indexOfId(15));
    }
}
