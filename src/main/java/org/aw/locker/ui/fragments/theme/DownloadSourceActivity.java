/*
 * Shows one theme pack's preview and either downloads the pack's zip from a Firebase Storage
 * bucket or applies a copy already in the app cache. onCreate reads the ThemePack and its category
 * folder from the launching Intent. initView then checks the cache for
 * FIREBASE/<category>/<pack>/<pack>.zip to decide whether the main button applies or downloads. A
 * download first passes the network check and the runtime storage permission, which resumes in
 * onRequestPermissionsResult. downloadThemePack then fetches the zip and its success
 * callback hands it to unzip. Applying and a finished unzip both store the theme folder under the
 * same preference key, and finishActivity reports RESULT_OK or RESULT_CANCELED to the caller.
 */
package org.aw.locker.ui.fragments.theme;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.aw.locker.base.BaseActivity;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.gallery.GlideApp;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

/**
 * Implements OnClickListener itself, so the back and download buttons share one onClick that
 * switches on the view id.
 */
public class DownloadSourceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    public static final int REQUEST_READ_STORAGE = 111;

    /**
     * 1024 shifted left by 3 is 8192 bytes; unzip uses this size for the input buffer, the output
     * buffer and each read chunk.
     */
    int BUFFER_SIZE = 1024 << 3;
    /**
     * Set by initView when the pack's zip is already cached; it makes the main button save
     * themePath instead of downloading.
     */
    boolean isApplyTheme = false;
    private ProgressBar progressBar;

    ThemePack packOBJ;
    /**
     * Category folder from the "folderName" extra; it is the first segment of every storage and
     * cache path built here.
     */
    String parentFolderName;
    private FirebaseStorage firebaseStorage;
    private ImageView imgTheme;
    /**
     * Stays empty unless initView finds the cached zip, in which case it holds the pack directory
     * with a trailing slash, the value saved on Apply.
     */
    String themePath = "";
    /**
     * Created only when initBannerAds gets past its daily check, which is why onDestroy tests it
     * for null.
     */
    AdView adView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseStorage = FirebaseStorage.getInstance();

        // packOBJ must arrive in the extras, because initView and the download path both read
        // packOBJ.folder without a null check.
        Intent intent = getIntent();
        if (intent != null) {
            packOBJ = (ThemePack) intent.getSerializableExtra("packOBJ");
            parentFolderName = intent.getStringExtra("folderName");
        }
        MainActivity.skipRefresh = true;
        // The layout must be set before initBannerAds and initView, because both look up its views
        // by id.
        setContentView(R.layout.download_source_layout);
        initBannerAds();
        initView();
    }


    private void initView() {
        ImageView btnBack = findViewById(R.id.btnBackDownloadTheme);
        btnBack.setOnClickListener(this);

        // This bar tracks the preview load: the Glide listener below hides it once the image is
        // ready and leaves it showing if the load fails.
        progressBar = findViewById(R.id.progressDownloadTheme);
        progressBar.setMax(100);

        Button btnDownloadTheme = findViewById(R.id.btnDownloadTheme);
        btnDownloadTheme.setOnClickListener(this);


        // The pack id is passed twice because the zip is named after its own folder: for category
        // c and pack p this checks <cacheDir>/FIREBASE/c/p/p.zip.
        if (checkFileExist(parentFolderName, packOBJ.folder, packOBJ.folder)) {
            // Points at the folder that unzip extracts into, so Apply reuses the extracted files
            // without downloading again.
            themePath = getCacheDir() + "/FIREBASE/" + parentFolderName + "/" + packOBJ.folder + "/";
            isApplyTheme = true;
            btnDownloadTheme.setText("Apply");
        }

        imgTheme = findViewById(R.id.imgThemeDownload);
        // The preview image sits beside the zip in the bucket, at <category>/<pack>/template.png.
        StorageReference themeFolder = FirebaseStorage.getInstance().getReferenceFromUrl("gs://themes.example").child(parentFolderName + "/" + packOBJ.folder + "/template.png");
        GlideApp.with(this).load(themeFolder).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false from either callback lets Glide carry on with its default
                // handling of the target. Either outcome ends the spinner.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        }).placeholder(R.drawable.bg_overlay).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true).into(imgTheme);
    }

    /**
     * Returns true only when the file exists; an exception while building or checking the path is
     * printed and treated as absent. The directory and the zip name are separate arguments,
     * although initView passes the same value for both.
     */
    boolean checkFileExist(String parentFolderName, String parentFolderId, String folderName) {
        try {
            String path = getCacheDir() + "/FIREBASE/" + parentFolderName + "/" + parentFolderId + "/" + folderName + ".zip";
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        // Any other view id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.btnBackDownloadTheme:
                finishActivity(false);
                break;
            case R.id.btnDownloadTheme:
                if (isApplyTheme) {
                    // This is the same key unzip writes after extracting, and the value is
                    // likewise a directory path ending in a separator.
                    PrefUtils.getInstance(this).save("41xx18012018", themePath);
                    Toast.makeText(this, getString(R.string.txt_theme_applied), Toast.LENGTH_LONG).show();
                    finishActivity(true);
                } else {

                    // Without a connection nothing is requested, and without permission the
                    // download waits for onRequestPermissionsResult.
                    if (DeviceUtils.isNetworkConnected(this)) {

                        if (isStoragePermissionAllowed()) {
                            downloadThemePack(firebaseStorage, parentFolderName, packOBJ.folder);

                        } else {
                            requireStoragePermission();
                        }

                    } else {
                        Toast.makeText(this, getString(R.string.txt_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity(false);
    }

    private void requestStoragePermission() {
        String permissions[] = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_STORAGE);
    }

    /**
     * Checks before asking, so the system dialog appears only while permission is still missing.
     */
    public void requireStoragePermission() {
        if (!isStoragePermissionAllowed()) {
            requestStoragePermission();
        }
    }

    private boolean isStoragePermissionAllowed() {
        // Below API 23 storage permissions are granted at install time, so there is nothing to
        // check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Either of the two permissions being granted counts as allowed.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_READ_STORAGE:
                // Only the first result decides, which is READ_EXTERNAL_STORAGE in
                // requestStoragePermission's array; after a denial nothing happens until the
                // button is tapped again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadThemePack(firebaseStorage, parentFolderName, packOBJ.folder);
                }
                break;
        }
    }


    /**
     * Downloads <category>/<pack>/<pack>.zip from the bucket into the same relative path under the
     * app cache, then extracts it in place. The ProgressDialog is driven both by a timer that
     * nudges it forward and by the real transfer progress, and neither ever moves it back. Setup
     * errors are printed here, while download errors arrive in the failure listener.
     */
    public void downloadThemePack(FirebaseStorage firebaseStorage, String parentFolderName, String parentFolderId) {
        StorageReference storageReference = firebaseStorage.getReferenceFromUrl("gs://themes.example").child(parentFolderName + "/" + parentFolderId + "/" + parentFolderId + ".zip");

        try {
            // Both forms name the same directory: rootPath is used for File work and rootFolder as
            // a string for unzip.
            File rootPath = new File(getCacheDir(), "FIREBASE/" + parentFolderName + "/" + parentFolderId);
            final String rootFolder = getCacheDir() + "/FIREBASE/" + parentFolderName + "/" + parentFolderId;
            // mkdirs also creates the FIREBASE and category levels, so the first download into an
            // empty cache works.
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }

            final File localFile = new File(rootPath, parentFolderId + ".zip");

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.txt_downloading));
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Nothing here listens for a cancel, so cancelling only closes the dialog.
            progressDialog.setCancelable(true);
            progressDialog.show();

            final Random rand = new Random();
            final Timer progressTimer = new Timer();
            // Fires at once and then every 250 ms, adding 0, 1 or 2 to the dialog's value, so the
            // bar creeps forward even when no real progress is reported.
            progressTimer.schedule(new TimerTask() {

                int progress = 0;

                @Override
                public void run() {
                    int plus_delta = rand.nextInt(3);
                    // Reads the dialog's value back on each tick, so a jump made by the progress
                    // listener is kept rather than overwritten.
                    progress = progressDialog.getProgress();
                    progress += plus_delta;
                    progressDialog.setProgress(progress);
                }
            }, 0L, 250L);


            storageReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Toast.makeText(DownloadSourceActivity.this, getString(R.string.txt_theme_downloaded), Toast.LENGTH_LONG).show();
                    // Dismissed now: the activity finishes below, and the timer is cancelled.
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                    }
                    // Stops the timer's ticks; purge first drops cancelled tasks from its queue.
                    cancelTimer(progressTimer);
                    // Makes the downloaded zip known to the media scanner.
                    MediaScannerConnection.scanFile(DownloadSourceActivity.this, new String[]{localFile.getPath()}, null, null);
                    // finish only schedules the close, so the unzip call below still runs inside
                    // this callback.
                    finishActivity(true);

                    // Extracts next to the zip, so the pack directory matches the themePath that
                    // initView builds on a later visit.
                    unzip(rootFolder + "/" + parentFolderId + ".zip", rootFolder);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(DownloadSourceActivity.this, getString(R.string.txt_theme_cant_downloaded), Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The timer is stopped on failure too, so neither outcome leaves it ticking.
                    cancelTimer(progressTimer);
                    e.printStackTrace();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The ratio of the two snapshot values is scaled to 0–100; for example, 300
                    // and 1200 give 25.0.
                    double pc = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                    // Only ever raises the bar, so a real value below what the timer has shown is
                    // ignored; the cast drops the fraction, so 25.9 shows as 25.
                    if (progressDialog.getProgress() < pc) {
                        progressDialog.setProgress((int) pc);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Accepts null; once cancelled, the timer accepts no further tasks.
     */
    public void cancelTimer(Timer progressTimer) {
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
        }
    }

    /**
     * Extracts every entry of the zip at _zipFile into _targetLocation, creating folders as needed
     * and overwriting existing files. Afterwards it stores the target path under the theme
     * preference key. Any exception is logged and ends extraction: files already written stay, and
     * the preference is written only when every entry was processed.
     */
    public void unzip(String _zipFile, String _targetLocation) {
        final byte[] buf = new byte[BUFFER_SIZE];
        try {
            String fileName;

            // Adds a trailing separator so that entry names can be appended by plain string
            // concatenation.
            if (!_targetLocation.endsWith("" + File.separator))
                _targetLocation += File.separator;
            File f = new File(_targetLocation);
            if (!f.isDirectory())
                f.mkdirs();
            // The trailing separator stops a sibling such as .../packA2 from passing a prefix test
            // against .../packA.
            final String targetCanonicalPath = f.getCanonicalPath() + File.separator;

            final ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), BUFFER_SIZE));
            try {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    fileName = ze.getName();
                    fileName = _targetLocation + fileName;

                    f = new File(fileName);

                    // skip entries that would end up outside the target folder
                    if (!f.getCanonicalPath().startsWith(targetCanonicalPath)) {
                        continue;
                    }

                    // A directory entry only creates its folder, since it has no data to copy.
                    if (ze.isDirectory()) {
                        if (!f.isDirectory())
                            f.mkdirs();
                        continue;
                    }

                    // A file entry may come before its folder's entry, or with no folder entry at
                    // all, so the parent is created here.
                    File parentDir = f.getParentFile();
                    if (parentDir != null && !parentDir.isDirectory()) {
                        parentDir.mkdirs();
                    }

                    // false means truncate: a file left by an earlier extraction is replaced, not
                    // appended to.
                    final FileOutputStream fOutputStream = new FileOutputStream(f, false);
                    final BufferedOutputStream outputStream = new BufferedOutputStream(fOutputStream, BUFFER_SIZE);
                    try {
                        int n;
                        // read returns -1 at the end of the current entry rather than the whole
                        // archive, so this loop copies exactly one file.
                        while ((n = zin.read(buf, 0, BUFFER_SIZE)) != -1)
                            outputStream.write(buf, 0, n);

                        zin.closeEntry();
                    } finally {
                        // The finally block closes the output even when the copy throws, before
                        // the exception leaves the loop.
                        outputStream.flush();
                        outputStream.close();
                    }

                    // Each extracted file is handed to the media scanner as soon as it is written.
                    MediaScannerConnection.scanFile(this, new String[]{f.getPath()}, null, null);
                }
                // Reached only when the loop ends normally; the stored path ends with a separator,
                // like the themePath from initView.
                PrefUtils.getInstance(this).save("41xx18012018", _targetLocation);
            } finally {
                // Closes the archive whether or not extraction finished.
                zin.close();
            }
        } catch (Exception e) {
            Log.e("=============", "Unzip exception", e);
            e.printStackTrace();
        }

    }

    /**
     * Always sends an empty Intent, so the caller can only tell from the result code whether a
     * theme was applied or downloaded.
     */
    void finishActivity(boolean isApplied) {
        setResult((isApplied) ? RESULT_OK : RESULT_CANCELED, new Intent());
        finish();
    }


    void initBannerAds() {
        // When DeviceUtils.shouldPromptToday returns false, no ad is set up and adView stays null.
        if (!DeviceUtils.shouldPromptToday(this)) {
            return;
        }
        final RelativeLayout themeMainView = findViewById(R.id.themeMainView);
        adView = new AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        final LinearLayout adContainer = findViewById(R.id.adsBannerFBlayout);
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("======Banner Ads: ", "Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                if (adContainer != null) adContainer.setVisibility(View.VISIBLE);

                // The height is set through the view's existing LayoutParams, which must be
                // reassigned for the change to take effect.
                if (themeMainView != null) {
                    ViewGroup.LayoutParams params = themeMainView.getLayoutParams();
                    params.height = 0;
                    themeMainView.setLayoutParams(params);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        adView.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

}
