/*
 * Robolectric tests for the theme catalogue and DownloadSourceActivity. setUp writes a JSON
 * catalogue to a temporary file and builds a folder tree of template images and a pack archive. It
 * then points the Firebase database and storage classes at them through system properties, which
 * tearDown clears. Tests open the themes list from MainActivity, open a theme's pack grid, start
 * the download screen for a pack and call its unzip directly. Loads finish on other threads, so
 * await polls while advancing the main looper.
 */
package org.aw.locker.ui.fragments.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.Glide;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.dialog.RateUsDialog;
import org.aw.locker.util.PrefUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    /**
     * TemporaryFolder gives each test a new root and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File db;
    private File bucket;

    @Before
    public void setUp() throws Exception {
        // a fresh Glide for this test's application, not one left busy by an earlier test
        Glide.tearDown();
        app = RuntimeEnvironment.getApplication();
        db = tmp.newFile("db.json");
        // Two themes: Animals with packs Bugs and Cats, and Space with no packs.
        Files.write(db.toPath(), ("{\"data\":[{\"id\":1,\"name\":\"Animals\",\"folder\":\"animals\",\"pack\":["
                + "{\"name\":\"Bugs\",\"folder\":\"bugs\"},{\"name\":\"Cats\",\"folder\":\"cats\"}]},"
                + "{\"id\":2,\"name\":\"Space\",\"folder\":\"space\"}]}").getBytes(StandardCharsets.UTF_8));
        // The database reads the catalogue file and storage reads from the temporary root; both
        // properties are cleared in tearDown so no other test inherits them.
        System.setProperty(FirebaseDatabase.SOURCE_PROPERTY, db.getPath());
        System.setProperty(FirebaseStorage.ROOT_PROPERTY, tmp.getRoot().getPath());
        // Objects live under a bucket folder in that root, and only the animals tree gets files.
        bucket = new File(tmp.getRoot(), "themes.example");
        new File(bucket, "animals/bugs").mkdirs();
        // Thumbnails exist for Animals and for the Bugs pack, and only Bugs has an archive, so
        // Space and Cats cover the missing cases.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(bucket, "animals/template.png"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(bucket, "animals/bugs/template.png"));
        // The archive holds a file at its root and one in a subfolder, each containing its own
        // name.
        zip(new File(bucket, "animals/bugs/bugs.zip"), "bg_lock.png", "img/lock.png");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseDatabase.SOURCE_PROPERTY);
        System.clearProperty(FirebaseStorage.ROOT_PROPERTY);
    }

    @Test
    public void themesRowListsCatalogueWithThumbnails() throws Exception {
        final ListView list = openThemes();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Two rows with the first spinner hidden means the catalogue and the Animals
                // thumbnail have loaded.
                return list.getChildCount() == 2
                        && list.getChildAt(0).findViewById(R.id.progressTheme).getVisibility() == View.GONE;
            }
        });
        assertEquals("Animals", ((TextView) list.getChildAt(0).findViewById(R.id.tvThemeName)).getText().toString());
        assertEquals("Space", ((TextView) list.getChildAt(1).findViewById(R.id.tvThemeName)).getText().toString());
        // space/template.png is not in the bucket: its spinner stops too
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildAt(1).findViewById(R.id.progressTheme).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void offlineShowsMessageAndUnreadableCatalogueLeavesListEmpty() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored for the second half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the list gets no adapter and a toast asks for a connection.
        assertNull(openThemes().getAdapter());
        assertEquals(app.getString(R.string.txt_internet_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The truncated JSON can't be parsed, so the read fails.
        Files.write(db.toPath(), "{\"data\": [".getBytes(StandardCharsets.UTF_8));
        final ListView list = openThemes();
        // the failed read ends the spinner
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((View) list.getParent()).findViewById(R.id.iconThemeLoading).getVisibility() == View.GONE;
            }
        });
        // A failed read leaves the list without an adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void themeOpensPackGridAndPackOpensDownloadThenRatePromptAfterOk() throws Exception {
        final ListView list = openThemes();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        // Tapping the Animals row opens its pack grid, titled with the theme name and holding one
        // cell per pack.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MainActivity main = (MainActivity) list.getContext();
        // 100 ms of looper time lets the transaction and the grid layout finish.
        idle(100);
        assertEquals("Animals", ((TextView) main.findViewById(R.id.txtFolderTitle)).getText().toString());
        GridView grid = main.findViewById(R.id.gridThemeFolder);
        assertEquals(2, grid.getAdapter().getCount());
        final View row = grid.getChildAt(0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row.findViewById(R.id.progressThemePack).getVisibility() == View.GONE;
            }
        });
        // Tapping the pack image starts DownloadSourceActivity for a result, with the pack and its
        // theme folder as extras.
        View pack = row.findViewById(R.id.imgPackTheme);
        pack.performClick();
        Intent download = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DownloadSourceActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("bugs", ((ThemePack) download.getSerializableExtra("packOBJ")).folder);
        assertEquals("animals", download.getStringExtra("folderName"));

        Dialog before = ShadowDialog.getLatestDialog();
        // A cancelled result shows no new dialog: the latest dialog is still the one from before.
        shadowOf(main).receiveResult(download, Activity.RESULT_CANCELED, new Intent());
        idle(10);
        assertSame(before, ShadowDialog.getLatestDialog());
        // An OK result shows the rating prompt.
        Dialog rate = answer(main, pack, Activity.RESULT_OK);
        assertTrue(rate instanceof RateUsDialog && rate.isShowing());
        rate.dismiss();
        // The test expects this preference to stop further prompts: after it, a second OK result
        // leaves the dismissed prompt as the latest dialog.
        PrefUtils.getInstance(main).putBoolean("9xx18012018", true);
        assertSame(rate, answer(main, pack, Activity.RESULT_OK));
    }

    /** Opens the pack again and answers its DownloadSourceActivity with the result. */
    private static Dialog answer(MainActivity main, View pack, int result) {
        // Each click starts a new result request, which receiveResult then answers.
        pack.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, result, new Intent());
        idle(10);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadUnzipsAndStoresFolderThenSecondVisitApplies() throws Exception {
        final DownloadSourceActivity first = startDownload("bugs");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The spinner hides once the screen has checked the pack.
                return first.findViewById(R.id.progressDownloadTheme).getVisibility() == View.GONE;
            }
        });
        // The download click shows a progress dialog that stays up until the activity finishes.
        first.findViewById(R.id.btnDownloadTheme).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return first.isFinishing();
            }
        });
        // The pack is saved under the cache's FIREBASE folder, then the theme folder, then the
        // pack folder, holding both the archive and its extracted files.
        File pack = new File(app.getCacheDir(), "FIREBASE/animals/bugs");
        assertTrue(new File(pack, "bugs.zip").isFile());
        assertTrue(new File(pack, "img/lock.png").isFile());
        String folder = pack.getPath() + File.separator;
        // The saved folder path ends with a separator.
        assertEquals(folder, PrefUtils.getInstance(app).getString("41xx18012018", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertFalse(progress.isShowing());

        // With the archive gone from storage and the folder preference cleared, the second visit
        // can only work from the cached copy.
        new File(bucket, "animals/bugs/bugs.zip").delete();
        PrefUtils.getInstance(app).putString("41xx18012018", "");
        DownloadSourceActivity second = startDownload("bugs");
        Button apply = second.findViewById(R.id.btnDownloadTheme);
        // A pack already in the cache offers Apply instead of a download.
        assertEquals("Apply", apply.getText().toString());
        apply.performClick();
        // Apply stores the cached folder again and finishes with RESULT_OK.
        assertEquals(folder, PrefUtils.getInstance(app).getString("41xx18012018", ""));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }

    @Test
    public void missingPackShowsCantDownload() throws Exception {
        final DownloadSourceActivity activity = startDownload("cats");
        // Cats has no archive in storage.
        activity.findViewById(R.id.btnDownloadTheme).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The failed download shows a toast, keeps the activity open and leaves nothing in the
        // cache or in the folder preference.
        assertEquals(app.getString(R.string.txt_theme_cant_downloaded), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(new File(app.getCacheDir(), "FIREBASE/animals/cats/cats.zip").exists());
        assertEquals("", PrefUtils.getInstance(app).getString("41xx18012018", ""));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolderAndOverwrites() throws Exception {
        DownloadSourceActivity activity = startDownload("bugs");
        File target = new File(tmp.getRoot(), "out/packA");
        File old = new File(target, "a.txt");
        old.getParentFile().mkdirs();
        // Old content longer than the new entry shows whether extraction replaces the file or only
        // writes over its start.
        Files.write(old.toPath(), "old and longer".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "p.zip");
        // ../evil.txt would land beside the target, and ../packA2/x.txt would land in a sibling
        // folder whose path begins with the target's own path. Containment must therefore be
        // judged on whole path parts, not on the string prefix.
        zip(zip, "a.txt", "../evil.txt", "../packA2/x.txt", "d/");
        activity.unzip(zip.getPath(), target.getPath());
        // The file now holds exactly "a.txt", five bytes, with no tail of the older text.
        assertEquals("a.txt", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        // An entry ending in / becomes a folder.
        assertTrue(new File(target, "d").isDirectory());
        assertFalse(new File(tmp.getRoot(), "out/evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "out/packA2").exists());
        // A successful unzip stores the target path plus a separator in the folder preference.
        assertEquals(target.getPath() + File.separator, PrefUtils.getInstance(app).getString("41xx18012018", ""));

        // a broken archive stores nothing
        PrefUtils.getInstance(app).putString("41xx18012018", "");
        // Keeping only the first 40 bytes breaks the archive, and the test expects the preference
        // to stay empty.
        Files.write(zip.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(zip.toPath()), 40));
        activity.unzip(zip.getPath(), target.getPath());
        assertEquals("", PrefUtils.getInstance(app).getString("41xx18012018", ""));
    }

    private ListView openThemes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the themes list; 10 ms of looper time lets it attach.
        main.openFragmentForType(28, null);
        idle(10);
        return main.findViewById(R.id.lvThemes);
    }

    private DownloadSourceActivity startDownload(String pack) {
        // Only the pack folder is set, and the extras use the same keys the pack grid sends.
        ThemePack themePack = new ThemePack();
        themePack.folder = pack;
        Intent intent = new Intent(app, DownloadSourceActivity.class)
                .putExtra("packOBJ", themePack).putExtra("folderName", "animals");
        return Robolectric.buildActivity(DownloadSourceActivity.class, intent).setup().get();
    }

    /** Each entry holds its own name; names ending in / are folders. */
    private static void zip(File file, String... names) throws Exception {
        // try-with-resources closes the stream, which writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data.
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock, so posts delayed up to that time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 800 rounds of 25 ms of real sleep and 25 ms of looper time, about 20 seconds,
        // before the final assert fails the test.
        for (int i = 0; i < 800 && !done.call(); i++) {
            Thread.sleep(25);
            idle(25);
        }
        assertTrue(done.call());
    }
}
