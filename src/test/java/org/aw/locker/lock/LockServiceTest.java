/*
 * Tests LockService's overlay lock screen. Static calls such as show and startWithLockType queue a
 * start request, startLockService runs it as the system would, and lockScreen finds the added
 * window by its lock panel. Input reaches the screen as real touch and key events, through draw
 * for patterns and enterPin for PINs. Results are read back from the message text, view visibility
 * and PrefUtils. Each check goes through lockScreen, which idles the main looper, so posted work
 * has run before the window is looked up.
 */
package org.aw.locker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.camera.IntruderCamera;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.util.PrefUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Draws the cells of a 3 x 3 PatternView in one stroke. */
    public static void draw(PatternView view, int... cells) {
        long time = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            // Targets each cell's centre: the column is cell % 3 and the row is cell / 3, so cell
            // 5 gives column 2, row 1, x = 2.5 * width / 3 and y = 1.5 * height / 3.
            x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
            y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first cell starts the stroke with DOWN; each later cell extends it with MOVE.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP at the last point ends the stroke. With no cells, only an UP at 0, 0 is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The lock screen's overlay window, or null when none is showing. */
    public static View lockScreen() {
        // Runs pending main-looper work first, so a window added or removed by a posted task is
        // already reflected.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the views held by the shadow window manager, which are the windows added through
        // WindowManager.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        for (View view : views) {
            // Returns the first window that holds R.id.lockPanel.
            if (view.findViewById(R.id.lockPanel) != null) {
                return view;
            }
        }
        return null;
    }

    /** Plays the system's part: runs the start request that LockService's static calls send. */
    public static LockService startLockService(Intent intent) {
        // create, then startCommand with start id 1, runs onStartCommand with the intent as the
        // system would after startService; the intent must target LockService.
        return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1).get();
    }

    private void startNext() {
        // Takes the next queued start request as is, so it must be LockService's.
        startLockService(shadowOf(app).getNextStartedService());
    }

    private String message(View lock) {
        return ((TextView) lock.findViewById(R.id.lockMessage)).getText().toString();
    }

    private void enterPin(View lock, String pin) {
        ((EditText) lock.findViewById(R.id.lockPinField)).setText(pin);
        lock.findViewById(R.id.lockPinOk).performClick();
    }

    /** Change password, then PIN: the screen that asks for the new PIN. */
    private View newPinScreen(MainActivity activity) {
        // Fragment type 2 asks for a new lock type, and item 1 of that dialog picks PIN.
        activity.openFragmentForType(2, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent set;
        // Skips other start requests until LockService's appears. getComponent would fail on null
        // if none were queued.
        while (!LockService.class.getName().equals((set = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
        }
        startLockService(set);
        return lockScreen();
    }

    /** Presses Back on the lock screen, which closes; true when the home screen was started. */
    private boolean backLeavesForHome(View lock) {
        // Clears earlier activity starts, so only one caused by Back is read.
        shadowOf(app).clearNextStartedActivities();
        // Both halves of the key press are sent, since a view may act on either DOWN or UP.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back must close the lock window in every case; the return value only tells where the
        // user goes next.
        assertNull(lockScreen());
        Intent home = shadowOf(app).getNextStartedActivity();
        return home != null && home.hasCategory(Intent.CATEGORY_HOME);
    }

    private void storePattern(String pattern) {
        PrefUtils prefs = new PrefUtils(app);
        prefs.putString(R.string.pref_key_pattern, pattern);
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        // Pattern size 3 matches the 3 x 3 grid that draw assumes.
        prefs.putString(R.string.pref_key_pattern_size, "3");
    }

    @Test
    public void changePasswordToPinFromTheDrawer() {
        // With no lock set yet, MainActivity asks for a lock type at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Dismissing the first-run dialog leaves later dialogs as the latest ones read.
        dialog.dismiss();

        // Back on a new PIN closes it unsaved, and the user stays in the app
        assertFalse(backLeavesForHome(newPinScreen(activity)));
        // Leaving by Back stores no PIN.
        assertNull(new PrefUtils(app).getString(R.string.pref_key_pin));
        View lock = newPinScreen(activity);
        enterPin(lock, "4321");
        // The first entry only asks for the same PIN again; a second, equal entry saves it and
        // closes the screen.
        assertEquals(app.getString(R.string.txt_lock_pin_again), message(lock));
        enterPin(lock, "4321");
        assertNull(lockScreen());
        // Saving a PIN also switches the stored lock type to PIN.
        assertEquals(app.getString(R.string.pref_val_lock_type_pin), new PrefUtils(app).getString(R.string.pref_key_lock_type));

        LockService.show(app, "com.example.mail", false);
        startNext();
        lock = lockScreen();
        // With PIN as the lock type, the pattern view is hidden.
        assertEquals(View.GONE, lock.findViewById(R.id.lockPatternView).getVisibility());
        enterPin(lock, "1234");
        // 1234 differs from the stored 4321, so the wrong-password message shows and the screen
        // stays.
        assertEquals(app.getString(R.string.txt_lock_wrong), message(lock));
        // Back with the PIN field focused leaves for the home screen, as on the pattern lock
        lock.findViewById(R.id.lockPinField).requestFocus();
        assertTrue(backLeavesForHome(lock));

        LockService.show(app, "com.example.mail", false);
        startNext();
        enterPin(lockScreen(), "4321");
        assertNull(lockScreen());
    }

    @Test
    public void newPatternNeedsFourCellsAndTwoEqualDrawsThenReplacesTheOld() {
        storePattern("0125");
        // Lock type 1 opens the screen that sets a new pattern while the stored 0125 still exists.
        LockService.startWithLockType(app, 1);
        startNext();
        View lock = lockScreen();
        PatternView pattern = lock.findViewById(R.id.lockPatternView);
        // Three cells are too few and bring only the four-point hint.
        draw(pattern, 6, 7, 8);
        assertEquals(app.getString(R.string.txt_draw_4_point), message(lock));
        draw(pattern, 6, 7, 8, 5);
        // 6-7-8-4 differs from the first draw, 6-7-8-5, and gives the mismatch message. The first
        // draw is kept, so the next 6-7-8-5 matches and saves.
        draw(pattern, 6, 7, 8, 4);
        assertEquals(app.getString(R.string.pattern_change_not_match), message(lock));
        draw(pattern, 6, 7, 8, 5);
        assertNull(lockScreen());

        LockService.show(app, "com.example.mail", false);
        startNext();
        lock = lockScreen();
        pattern = lock.findViewById(R.id.lockPatternView);
        // The old 0-1-2-5 pattern is now wrong; only the new one unlocks.
        draw(pattern, 0, 1, 2, 5);
        assertEquals(app.getString(R.string.txt_lock_wrong), message(lock));
        draw(pattern, 6, 7, 8, 5);
        assertNull(lockScreen());
    }

    @Test
    public void drawerOptionsShapeTheLockScreen() throws Exception {
        storePattern("0125");
        // Theme folder under the cache dir holding bg_lock.png. Its path with a trailing separator
        // is stored below, and the lock screen's background must load from it.
        File theme = new File(app.getCacheDir(), "FIREBASE/animals/bugs");
        theme.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(theme, "bg_lock.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PrefUtils prefs = new PrefUtils(app);
        // Each drawer option this test checks is switched on here, before the service starts; the
        // assertions below show what each one brings.
        prefs.put("17xx18012018", true);
        prefs.put("36xx18012018", true);
        prefs.put("37xx18012018", true);
        prefs.put("40xx18012018", 1);
        prefs.put("6xx18012018", true);
        prefs.put("41xx18012018", theme.getPath() + File.separator);
        // Clears the shared IntruderCamera instance so a new one is built with the front camera
        // set up below.
        IntruderCamera.instance = null;
        // A device with a camera feature, a front camera, fingerprint permission and hardware, and
        // one enrolled finger lets the picture and fingerprint options take effect.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        LockService.show(app, "com.example.mail", false);
        startNext();
        View lock = lockScreen();
        assertNotNull(((ImageView) lock.findViewById(R.id.lockThemeBackground)).getDrawable());
        // The fake error comes first; a long press on its OK passes it.
        assertEquals(View.GONE, lock.findViewById(R.id.lockPanel).getVisibility());
        lock.findViewById(R.id.lockFakeErrorOk).performLongClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lockPanel).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lockFingerprint).getVisibility());
        ViewGroup fingerprint = lock.findViewById(R.id.lockFingerprint);
        // Measures and lays out the fingerprint area at 56 x 56 so its first child's width can be
        // read; the child fills the whole area.
        fingerprint.measure(View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        fingerprint.layout(0, 0, 56, 56);
        assertEquals(56, fingerprint.getChildAt(0).getWidth());

        // Two wrong tries (the second entry of wrong_time_intruder) take one picture.
        PatternView pattern = lock.findViewById(R.id.lockPatternView);
        // Each wrong draw counts as one try. The picture count in prefs rises only on the second,
        // and a third leaves it at 1.
        draw(pattern, 0, 1, 2, 4);
        assertEquals(0, prefs.getInt("38xx18012018", 0));
        draw(pattern, 0, 1, 2, 4);
        assertEquals(1, prefs.getInt("38xx18012018", 0));
        draw(pattern, 0, 1, 2, 4);
        assertEquals(1, prefs.getInt("38xx18012018", 0));

        // A recognized finger closes the lock, as a right pattern would.
        fingerprints.authenticationSucceeds();
        assertNull(lockScreen());
        // the closed lock no longer listens to the sensor
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
    }
}
