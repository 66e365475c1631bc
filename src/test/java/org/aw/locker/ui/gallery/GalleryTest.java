/*
 * Runs the gallery screen under Robolectric against FakeMediaStore and walks its
 * storage-permission flow. The screen asks on start. A denial while a rationale should be shown
 * gives a toast and a new prompt, and a grant fills the grid from the fake store. A denial with
 * the rationale flag off finishes the screen without asking again. Each answer call needs a prompt
 * the activity has already started.
 */
package org.aw.locker.ui.gallery;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.aw.applock.fingerprint.app.locker.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** Answers the pending runtime permission prompt the way the phone's permission screen does. */
    static void answer(ShadowActivity shadow, int result) {
        // Takes the next recorded prompt from the shadow; if no prompt was started, this line
        // throws NullPointerException.
        Intent prompt = shadow.getNextStartedActivityForResult().intent;
        // The result code stays RESULT_OK, and grant or denial travels in the results array, which
        // the activity reads as a permission callback.
        shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void asksForStorageAgainAfterDenialUnlessToldNotToThenShowsDeviceMedia() throws Exception {
        // Registers the fake under the authority "media", the one MediaStore URIs use, so the
        // app's queries reach it.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File dcim = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        media.add(dcim, "one.jpg", 10);
        media.add(dcim, "clip.mp4", 10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // With the rationale flag true, a denial counts as a plain refusal, so the screen shows
        // the toast and asks again instead of closing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertEquals("Storage permission is required", ShadowToast.getTextOfLatestToast());

        // Granted in the shadow first, so permission checks after the callback agree with the
        // granted answer.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Polls up to 2000 times, 10 ms apart (about 20 s), idling the main looper each time until
        // the adapter is set. If the adapter is never set, the next line throws.
        for (int i = 0; i < 2000 && grid.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // 2 is one.jpg from the images query plus clip.mp4 from the video query.
        assertEquals(2, grid.getAdapter().getItemCount());

        // once the user chose not to be asked again, a denial closes the screen
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        // The new activity prompts on start because the permission is now denied, and only its own
        // shadow records that prompt.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        answer(shadowOf(again), PackageManager.PERMISSION_DENIED);
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }
}
