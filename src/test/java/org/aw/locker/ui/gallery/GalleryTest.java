package org.aw.locker.ui.gallery;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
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
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private FakeMediaStore media;
    private File dcim;

    @Before
    public void setUp() throws Exception {
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        dcim = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        media.add(dcim, "old.jpg", 10);
        media.add(dcim, "clip.mp4", 10);
        media.add(dcim, "new.jpg", 10);
    }

    /** Idles the main looper until the background load has delivered its result. */
    static void await(RecyclerView view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Answers the pending runtime permission prompt the way the phone's permission screen does. */
    static void answer(ShadowActivity shadow, int result) {
        Intent prompt = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void asksForStorageAgainAfterDenialThenShowsDeviceMedia() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertEquals("Storage permission is required", ShadowToast.getTextOfLatestToast());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        await(grid);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void loaderListsPhotosAndVideosNewestFirst() {
        List<MediaStoreData> data = new MediaStoreDataLoader(RuntimeEnvironment.getApplication()).loadInBackground();
        assertEquals(3, data.size());
        assertEquals("new", data.get(0).getFileNameWithoutExtension());
        assertTrue(data.get(1).isVideo());
        assertEquals(new File(dcim, "old.jpg").getPath(), data.get(2).getFullPath());
    }
}
