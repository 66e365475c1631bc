/*
 * Robolectric tests of intruder selfies, which are pictures kept in a "SELFIE" folder under the
 * app cache, together with a count in the preferences, a drawer row with id 24 that exists only
 * while selfies do, and the IntruderSelfieFragment list. setUp creates the folder and sets a flag
 * in the preferences. selfie makes a file with a given modification time and stores the folder's
 * file count. drawer builds MainActivity once and returns the navigation adapter, and openManager
 * opens the fragment for type 24 and returns its list.
 */
package org.aw.locker.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.camera.IntruderCamera;
import org.aw.locker.ui.*;
import org.aw.locker.util.PrefUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntruderSelfieFragmentTest {
    private Application app;
    private File folder;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "SELFIE");
        folder.mkdirs();
        PrefUtils.getInstance(app).put("37xx18012018", true);
    }

    private File selfie(String name, long time) throws Exception {
        File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(time);
        // Stores the number of files now in the folder, matching the count that a capture is shown
        // to keep.
        PrefUtils.getInstance(app).put("38xx18012018", folder.list().length);
        return file;
    }

    private NavigationAdapter drawer() {
        // MainActivity is built once per test, and later calls reuse it so the adapter reflects
        // captures and deletions made since.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        idle();
        return ((NavigationFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getMenuAdapter();
    }

    private ListView openManager() {
        drawer();
        main.openFragmentForType(24, null);
        idle();
        return main.getCurrentFragment().getView().findViewById(R.id.lvSelfies);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureSavesCountsAndAddsDrawerRow() {
        assertEquals(-1, drawer().indexOfId(24));
        // Declares a camera feature and a front-facing camera at index 0, so IntruderCamera has a
        // camera to capture from.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        new IntruderCamera(app).captureIntruder();
        idle();
        assertEquals(1, folder.list().length);
        assertEquals(1, PrefUtils.getInstance(app).getInt("38xx18012018", 0));
        assertNotEquals(-1, drawer().indexOfId(24));
    }

    @Test
    public void listsNewestFirstAndOpensDetailUntilBack() throws Exception {
        // b.jpg has the later modification time (2000000 against 1000000 ms), so it is the newest
        // and must be listed first.
        selfie("a.jpg", 1000000L);
        File newest = selfie("b.jpg", 2000000L);
        ListView list = openManager();
        assertEquals(newest, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(newest.getPath(), ((IntruderDetailFragment) main.getCurrentFragment()).getArguments().getString("path"));
        // The first back returns from the detail to the list, and the second leaves the list.
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentFragment() instanceof IntruderSelfieFragment);
        main.onBackPressed();
        idle();
        assertFalse(main.getCurrentFragment() instanceof IntruderSelfieFragment);
    }

    @Test
    public void deletingLastSelfieRemovesDrawerRow() throws Exception {
        selfie("a.jpg", 1000000L);
        selfie("b.jpg", 2000000L);
        ListView list = openManager();
        // Each delete clicks the button on a freshly built row 0; the row stays while one selfie
        // is left and disappears once the folder is empty and the count is 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteSelfie).performClick();
        assertEquals(1, list.getCount());
        assertNotEquals(-1, drawer().indexOfId(24));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteSelfie).performClick();
        assertEquals(0, folder.list().length);
        assertEquals(0, PrefUtils.getInstance(app).getInt("38xx18012018", -1));
        assertEquals(-1, drawer().indexOfId(24));
    }
}
