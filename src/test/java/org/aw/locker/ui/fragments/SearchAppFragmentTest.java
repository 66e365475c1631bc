/*
 * Robolectric test of the home screen's search page. It opens the page from MainActivity, types
 * into the search field and checks the grouped results through the adapter dump, then locks a
 * result and checks that the lock is saved. It reuses AppListFragmentTest's setup and static
 * helpers, so it sees the same installed apps and permission switches.
 */
package org.aw.locker.ui.fragments;

import static org.aw.locker.ui.fragments.AppListFragmentTest.app;
import static org.aw.locker.ui.fragments.AppListFragmentTest.dump;
import static org.aw.locker.ui.fragments.AppListFragmentTest.grant;
import static org.aw.locker.ui.fragments.AppListFragmentTest.idle;
import static org.aw.locker.ui.fragments.AppListFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.util.PrefUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The search screen opened from the home screen: filtering by name, and locking from the results.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAppFragmentTest {

    @Before
    public void setUp() {
        // Runs the other test class's setup on a new instance, which installs the apps and state
        // that the name lists below rely on.
        new AppListFragmentTest().setUp();
    }

    @Test
    public void typingFiltersByNameAndTapLocksAndSaves() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        activity.findViewById(R.id.btnSearchApp).performClick();
        // Idling lets the fragment transaction started by the click commit before the container is
        // queried.
        idle();
        SearchAppFragment search = (SearchAppFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        EditText edit = search.getView().findViewById(R.id.edtSearch);
        // the user types in the field, so it holds the focus
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);

        // case-insensitive and anywhere in the name; empty groups stay
        edit.setText("ET");
        // "ET" matches Settings and Zeta through their "et" but not alpha or Clock, so System apps
        // is left with no names.
        assertEquals("Sensitive apps: Settings;Installed apps: Zeta;System apps:;", dump(search.appAdapter));
        // Clearing the text brings back every app in every group.
        edit.setText("");
        assertEquals("Sensitive apps: Settings;Installed apps: alpha Zeta;System apps: Clock;",
                dump(search.appAdapter));

        // the same permission check first: without overlay access the tap opens the dialog only
        grant(false, true);
        // Narrowing to "z" leaves Zeta as the only row for tap to find.
        edit.setText("z");
        tap(search.appList, "Zeta");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        // No toast shows that the blocked tap locked nothing.
        assertNull(ShadowToast.getLatestToast());
        grant(true, true);
        tap(search.appList, "Zeta");
        assertEquals("Zeta locked", ShadowToast.getTextOfLatestToast());
        // The saved set is read only after a pause, which is the point where the test expects the
        // locks to be written.
        controller.pause();
        assertTrue(PrefUtils.getLockedPackages(app).contains("com.example.zeta"));
    }
}
