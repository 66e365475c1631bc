/*
 * Robolectric tests for the vault page of MainActivity and the media detail screen it opens. Files
 * reach the app through FakeMediaStore, registered as the "media" provider. They are either in a
 * device DCIM folder or already hidden under the cache folder's DCIM2. Each test opens the vault
 * through the drawer, acts on the grid, the detail screen or the dialogs, and waits with idleUntil
 * for work that finishes on other threads. The last test calls FileInfoDialog's size formatting
 * directly.
 */
package org.aw.locker.ui.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.aw.applock.fingerprint.app.locker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.Callable;

import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.dialog.FileInfoDialog;
import org.aw.locker.ui.gallery.FakeMediaStore;
import org.aw.locker.ui.gallery.MediaGridAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Provider that holds the device's media list; tests add files through it and read its files
     * map afterwards.
     */
    private FakeMediaStore media;
    private MainActivity activity;
    /**
     * Kept so tests can pause, stop and destroy the activity later.
     */
    private ActivityController<MainActivity> controller;
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registering under the "media" authority makes MediaStore queries in the app reach this
        // provider.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Storage access is granted by default; the add-button test takes it away again.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls up to 2000 times, idling the main looper and sleeping 10 ms between checks, about 20
     * seconds in all. Background threads finish in real time, but their results are delivered only
     * when the looper runs. The final assert fails the test if the condition never held.
     */
    private void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Opens the home screen's vault page from the drawer's vault row (id 12). */
    private VaultGalleryFragment openVault() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onDrawerItemSelected(12);
        // Selecting a drawer row only records the fragment; this call commits it, and idling
        // attaches the vault page.
        activity.openPendingFragment();
        shadowOf(Looper.getMainLooper()).idle();
        return vault();
    }

    private VaultGalleryFragment vault() {
        // The vault page is a child fragment of the screen in the container, so it is found by
        // type among the children; an AssertionError means none is attached.
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            if (f instanceof VaultGalleryFragment) return (VaultGalleryFragment) f;
        }
        throw new AssertionError("no vault page");
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the vault item of that name and returns the detail screen it opens. */
    private View open(String name) {
        VaultGalleryFragment vault = vault();
        // Every item whose name matches is tapped, so names must be unique within a test.
        for (int i = 0; i < vault.mediaList.size(); i++) {
            if (vault.mediaList.get(i).getFileNameWithoutExtension().equals(name)) {
                tap((RecyclerView) vault.getView().findViewById(R.id.recycler_view), i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails if the tap did not open the detail screen.
        return ((MediaDetailFragment) screen()).getView();
    }

    private File hide(String name, int size) throws Exception {
        // Files added under the cache folder's DCIM2 are where the first test finds hidden files,
        // so these start out already in the vault.
        return media.add(new File(app.getCacheDir(), "DCIM2"), name, size);
    }

    private void tap(RecyclerView grid, int position) {
        // The grid is measured and laid out at a fixed size so view holders exist; without a
        // layout, findViewHolderForAdapterPosition returns null. A 4000 pixel height fits every
        // item these tests add.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void hidesSelectedDeviceMediaInTheVault() throws Exception {
        File dcim = new File(app.getFilesDir(), "DCIM");
        File photo = media.add(dcim, "photo.jpg", 3000);
        File clip = media.add(dcim, "clip.mp4", 5000);
        media.add(dcim, "keep.jpg", 10);
        VaultGalleryFragment vault = openVault();
        idleUntil(() -> vault.albumsLoaded);
        RecyclerView grid = vault.getView().findViewById(R.id.recycler_view);
        // Nothing is hidden yet, so the vault grid starts empty.
        assertEquals(0, grid.getAdapter().getItemCount());

        // The action button switches the grid to the device albums, here the three DCIM files.
        vault.actionButton.performClick();
        assertEquals("Albums", text(vault.getView(), R.id.txtTitle));
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Positions are looked up by name, so every item but keep is selected whatever order
            // the albums come in.
            if (!vault.albumList.get(i).getFileNameWithoutExtension().equals("keep")) tap(grid, i);
        }
        // The second click hides the selection; the grid then shows the two hidden files.
        vault.actionButton.performClick();
        idleUntil(() -> grid.getAdapter().getItemCount() == 2);

        assertEquals(app.getString(R.string.txt_gallery_vault), text(vault.getView(), R.id.txtTitle));
        // Hiding moves the files: the originals are gone, the provider keeps only keep.jpg, and
        // the copies in DCIM2 keep their sizes of 3000 and 5000 bytes.
        assertFalse(photo.exists() || clip.exists());
        assertEquals(1, media.files.size());
        assertEquals(3000, new File(app.getCacheDir(), "DCIM2/photo.jpg").length());
        assertEquals(5000, new File(app.getCacheDir(), "DCIM2/clip.mp4").length());

        // the albums follow MediaStore: only the photo left on the device is offered again
        idleUntil(() -> vault.albumList.size() == 1);
        vault.actionButton.performClick();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("keep", vault.albumList.get(0).getFileNameWithoutExtension());

        // the encrypted copy reads back with the vault's key, as the video it was
        vault.decryptFile(new File(app.getCacheDir(), "CCIM2/clip.vd").getPath(), "restored");
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "DCIM2/clip.mp4").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), "DCIM2/restored.mp4").toPath()));
    }

    @Test
    public void tappedItemOpensInTheDetailWithItsControls() throws Exception {
        hide("one.jpg", 10);
        hide("two.jpg", 10);
        hide("film.mp4", 10);
        openVault();
        // Opening two shows its name in the detail title.
        View v = open("two");
        assertEquals("two", text(v, R.id.txtDetailTitle));
        ViewPager pager = v.findViewById(R.id.pager);
        // The pager holds two pages although three files are hidden.
        assertEquals(2, pager.getAdapter().getCount());
        // One minus the current index turns page 0 into 1 and page 1 into 0, so the pager moves to
        // the other page whichever one two opened on.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        assertEquals("one", text(v, R.id.txtDetailTitle));
        v.findViewById(R.id.btnBackDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        v = open("film");
        assertEquals(View.VISIBLE, v.findViewById(R.id.mediaGroup).getVisibility());
        assertEquals("film", text(v, R.id.txtDetailTitle));
        VideoView video = v.findViewById(R.id.videoView);
        // With a duration of 100000 ms, the spin-up step shows as progress 10 and, once playback
        // resumes, as a position of 10000 ms.
        shadowOf(video).setDuration(100000);
        // Playback is already running when the detail opens.
        assertTrue(video.isPlaying());
        v.findViewById(R.id.btnPlay).performClick();
        assertFalse(video.isPlaying());
        v.findViewById(R.id.btnSpinUp).performClick();
        assertEquals(10, ((SeekBar) v.findViewById(R.id.seekBar)).getProgress());
        v.findViewById(R.id.btnPlay).performClick();
        assertEquals(10000, video.getCurrentPosition());
        v.findViewById(R.id.btnNext).performClick();
        // With no video after film, next shows a toast.
        assertEquals(app.getString(R.string.txt_not_video_next), ShadowToast.getTextOfLatestToast());

        // closing the app with the video shown stops the progress updates
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Exceptions thrown on any thread after destroy land in this handler. The 300 ms sleep
        // gives a scheduled progress update time to run, and the handler is cleared before
        // asserting so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        controller.pause().stop().destroy();
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void detailDeletesUnlocksSharesAndDescribesTheFile() throws Exception {
        // 2048 bytes shows as "2 KiB" in the info dialog.
        File one = hide("one.jpg", 2048);
        File two = hide("two.jpg", 10);
        File three = hide("three.jpg", 10);
        openVault();
        View v = open("one");
        v.findViewById(R.id.btnDetailFile).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Name: one", text(info.getWindow().getDecorView(), R.id.txtFileName));
        assertEquals("Size: 2 KiB", text(info.getWindow().getDecorView(), R.id.txtFileSize));
        info.findViewById(R.id.btnOKDetail).performClick();

        v.findViewById(R.id.btnShareFile).performClick();
        // Sharing starts a chooser; its EXTRA_INTENT holds the send intent, whose stream Uri
        // points at the hidden file.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(one.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        v.findViewById(R.id.btnDeleteFile).performClick();
        // The delete is confirmed through the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(one.exists());
        // After the delete, the detail closes back to MainFragment.
        assertTrue(screen() instanceof MainFragment);

        open("two").findViewById(R.id.btnUnlockFile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        // The unlock runs in the background, so the test waits for the screen to change before
        // checking the move to the Extract folder.
        idleUntil(() -> screen() instanceof MainFragment);
        assertFalse(two.exists());
        assertEquals(10, new File(Environment.getExternalStorageDirectory(), "Extract/two.jpg").length());
        assertEquals(app.getString(R.string.txt_file_unlocked), ShadowToast.getTextOfLatestToast());

        // the user leaves the detail before the task reports back
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is queued in held instead of run, so the test decides when
        // the unlock's background part runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        v = open("three");
        v.findViewById(R.id.btnUnlockFile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The background part runs, then back is pressed and the pop executed before the looper
        // delivers the task's result to a detail screen that is already gone.
        held.get(0).run();
        v.findViewById(R.id.btnBackDetail).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is still moved, and the app is back on MainFragment.
        assertFalse(three.exists());
        assertTrue(screen() instanceof MainFragment);
    }

    @Test
    public void addButtonNeedsStorageWaitsForTheAlbumsAndTogglesSelection() throws Exception {
        media.add(new File(app.getFilesDir(), "DCIM"), "a.jpg", 10);
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        VaultGalleryFragment vault = openVault();
        vault.actionButton.performClick();
        // Without storage access, the add button shows only a toast.
        assertEquals(app.getString(R.string.txt_need_allow_storage_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; only read access is granted.
        activity.onRequestPermissionsResult(579, new String[] {READ_EXTERNAL_STORAGE}, new int[] {0});
        vault.actionButton.performClick();
        // With access, the button shows a loading dialog until the albums arrive; the grid then
        // holds the one device file.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idleUntil(() -> !loading.isShowing());
        RecyclerView grid = vault.getView().findViewById(R.id.recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        tap(grid, 0);
        // Two taps on the same item select it and then deselect it.
        tap(grid, 0);
        assertTrue(((MediaGridAdapter) grid.getAdapter()).getSelectedItems().isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void fileSizeUsesTheLargestUnitItExceedsAndNeedsAFile() throws Exception {
        // The IllegalArgumentException expected by the annotation must come from the last line;
        // both earlier asserts have to pass first.
        FileInfoDialog dialog = new FileInfoDialog(app, null);
        // 1024 bytes does not exceed 1 KiB, so it stays in bytes; 1572864 bytes is 1.5 times
        // 1048576, so it shows as 1.5 MiB.
        assertEquals("1024 B", dialog.formatSize(hide("a.jpg", 1024)));
        assertEquals("1.5 MiB", dialog.formatSize(hide("b.jpg", 1572864)));
        dialog.formatSize(new File(app.getCacheDir(), "missing.jpg"));
    }
}
