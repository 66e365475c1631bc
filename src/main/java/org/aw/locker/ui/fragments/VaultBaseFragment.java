/*
 * Gives the vault screens a base fragment with toast and activity helpers, AES file encryption
 * inside the app cache, folder listing, fragment navigation through the host BaseActivity, and two
 * background tasks. encryptFile and encryptFileToExtract each write an encrypted copy to the cache
 * folder CCIM2, with the IV in its first 16 bytes. Each then decrypts that copy straight back, to
 * the cache folder DCIM2 or to the external Extract folder. getVaultKey supplies one key kept in
 * preferences, so decryptFile can reverse either kind of file. AppListLoadTask runs
 * loadAppsIntoList off the main thread and passes out the grouped, sorted lists. MediaEncryptTask
 * encrypts each selected item and deletes each source as progress is published.
 */
package org.aw.locker.ui.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.aw.locker.model.AppItem;
import org.aw.locker.base.BaseActivity;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.gallery.MediaStoreData;
import org.aw.locker.util.AesCipher;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

/**
 * Most helpers below call getActivity() without a null check, so the fragment must be attached
 * when they run.
 */
public class VaultBaseFragment extends Fragment {


    /**
     * Names the SecureRandom algorithm used for IVs; if the provider lacks it, getInstance throws,
     * and the encrypt methods' catch swallows that.
     */
    private static final String ALGO_RANDOM_NUM_GENERATOR = "SHA1PRNG";
    private static final String ALGO_SECRET_KEY_GENERATOR = "AES";
    /**
     * CCIM2 under the cache dir holds encrypted files (.im or .vd), DCIM2 under the cache dir
     * holds their decrypted copies that the gallery lists, and Extract on external storage
     * receives exported files.
     */
    protected static final String EN_FOLDER_NAME = "CCIM2";
    protected static final String DE_FOLDER_NAME = "DCIM2";
    protected static final String DW_FOLDER_NAME = "Extract";
    /**
     * Count of IV bytes at the start of each encrypted file; the writer, the skip in the encrypt
     * methods and the read in decryptFile must all use this same count.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Exact package names that loadAppsIntoList puts in the sensitive group (type 8) when they are
     * installed.
     */
    final List<String> sensitive = Arrays
            .asList("com.android.settings", "com.android.vending",
                    "com.google.android.gm", "com.sec.android.gallery3d",
                    "com.facebook.katana", "com.facebook.orca",
                    "com.zing.zalo", "com.skype.raider",
                    "com.android.contacts", "com.android.mms");

    /**
     * One toast reused across calls, so a new message replaces the visible text instead of queuing
     * another toast.
     */
    protected Toast generalToast;

    protected String getResourceString(int resId) {
        return getActivity().getResources().getString(resId);
    }

    /**
     * Null or empty messages are ignored; the first real call creates the toast from
     * getActivity(), later calls only change its text and show it again.
     */
    protected void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (generalToast == null) {
            generalToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        } else {
            generalToast.setText(msg);
        }
        generalToast.show();
    }

    protected void dismissToast() {
        if (generalToast != null) {
            generalToast.cancel();
        }
    }

    /**
     * Returns null when detached or hosted by another activity type, so callers test the result
     * before using it.
     */
    protected MainActivity getMainActivity() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity(); }else return null;
    }

    protected BaseActivity getBaseActivity() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        }
        return null;
    }

    /**
     * Encrypts the source with the vault key and a fresh random IV into the cache encrypted folder
     * (".vd" for video, ".im" otherwise, IV first), then decrypts it back into the cache decrypted
     * folder. Any failure is printed and swallowed.
     */
    protected void encryptFile(String _src, String fileName, boolean isVideo) {
        createFolder(EN_FOLDER_NAME);//root folder for file encryption
        Log.d("==========path: ", _src);
        // source file
        File _file = new File(_src);
        Log.d("==========",getCacheDirPath(EN_FOLDER_NAME));
        // encrypted output file
        File _enc_file = new File(getCacheDirPath(EN_FOLDER_NAME) + "/"+fileName+(isVideo ?".vd":".im"));

        try {
            // The vault's own key, so decryptFile can read the output later
            SecretKeySpec _sec_key_spec = getVaultKey();
            // Create a new IV
            byte[] _iv_bytes = new byte[IV_LENGTH];
            // A fresh random IV on each call, so encrypting the same file twice gives different
            // ciphertext.
            SecureRandom _rand_gen = SecureRandom.getInstance(ALGO_RANDOM_NUM_GENERATOR);
            _rand_gen.nextBytes(_iv_bytes);
            // Use the IV (note, IV length = Block Size)
            IvParameterSpec _iv_spec = new IvParameterSpec(_iv_bytes);
            Log.d("=========outFile: ",_enc_file.getPath());

            // The IV leads the encrypted file, where decryptFile reads it back.
            FileOutputStream _enc_out = new FileOutputStream(_enc_file);
            _enc_out.write(_iv_bytes);
            // AesCipher.encrypt consumes the whole source stream after the IV; e.g. fileName
            // holiday with isVideo true writes CCIM2/holiday.vd.
            AesCipher.encrypt(_sec_key_spec, _iv_spec, new FileInputStream(_file), _enc_out);

            //after encrypted source file we need to decrypt it
            File decryptedFile = new File(getCacheDirPath(DE_FOLDER_NAME)+"/"+fileName+"."+(isVideo ?"mp4":"jpg"));

            Log.d("=====file decrypt: ", decryptedFile.getPath());

            FileInputStream _enc_in = new FileInputStream(_enc_file);
            // skip moves past the 16 IV bytes so only ciphertext reaches decrypt; the IV already
            // in memory is reused, not read back.
            _enc_in.skip(IV_LENGTH);
            // Needs the DCIM2 folder to exist already; decryptFile and getAllFileName create it,
            // this method does not.
            AesCipher.decrypt(_sec_key_spec,_iv_spec, _enc_in, new FileOutputStream(decryptedFile));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same encrypt-then-decrypt path as encryptFile, but the decrypted copy goes to the external
     * Extract folder, so write access to external storage is needed; any failure is printed and
     * swallowed.
     */
    protected void encryptFileToExtract(String _src, String fileName, boolean isVideo) {
        createFolder(EN_FOLDER_NAME);//root folder for file encryption
        // The result is ignored, so a failed mkdirs shows up only later as the output stream
        // failing inside the try.
        createExternalFolder(DW_FOLDER_NAME);
        // source file
        File _file = new File(_src);
        // encrypted output file
        File _enc_file = new File(getCacheDirPath(EN_FOLDER_NAME) + "/"+fileName+(isVideo ?".vd":".im"));

        try {
            // The vault's own key, so decryptFile can read the output later
            SecretKeySpec _sec_key_spec = getVaultKey();
            // Create a new IV
            byte[] _iv_bytes = new byte[IV_LENGTH];
            SecureRandom _rand_gen = SecureRandom.getInstance(ALGO_RANDOM_NUM_GENERATOR);
            _rand_gen.nextBytes(_iv_bytes);
            // Use the IV (note, IV length = Block Size)
            IvParameterSpec _iv_spec = new IvParameterSpec(_iv_bytes);
            Log.d("=========outFile: ",_enc_file.getPath());

            // The IV leads the encrypted file, where decryptFile reads it back.
            FileOutputStream _enc_out = new FileOutputStream(_enc_file);
            _enc_out.write(_iv_bytes);
            AesCipher.encrypt(_sec_key_spec, _iv_spec, new FileInputStream(_file), _enc_out);

            //after encrypted source file we need to decrypt it
            File decryptedFile = new File(getExternalPath(DW_FOLDER_NAME)+"/"+fileName+"."+(isVideo ?"mp4":"jpg"));

            Log.d("=====file decrypt: ", decryptedFile.getPath());

            FileInputStream _enc_in = new FileInputStream(_enc_file);
            _enc_in.skip(IV_LENGTH);
            AesCipher.decrypt(_sec_key_spec,_iv_spec, _enc_in, new FileOutputStream(decryptedFile));

            // Registers the new external file with the media scanner; the cache copies stay
            // private and are never scanned.
            MediaScannerConnection.scanFile(getActivity(), new String[]{decryptedFile.getPath()}, null, null);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts a file that encryptFile wrote, with the vault key and the IV at the file's start.
     */
    protected void decryptFile(String _src, String fileName) {
        createFolder(DE_FOLDER_NAME);//root folder for decrypted files
        // source file
        File _file = new File(_src);
        // Takes the text after the last dot, since folder names (the package's cache dir) hold dots.
        String fileExtension = _src != null ? _src.substring(_src.lastIndexOf('.') + 1) : "";
        // decrypted output file
        File _dec_file = new File(getCacheDirPath(DE_FOLDER_NAME) + "/"+fileName+"."+(fileExtension.equals("vd") ?"mp4":"jpg"));
        Log.d("===========>2: ",_file.getAbsolutePath()+" | "+_file.getPath());
        try {
            SecretKeySpec _sec_key_spec = getVaultKey();
            // Read the IV that encryptFile wrote first
            byte[] _iv_bytes = new byte[IV_LENGTH];
            FileInputStream _enc_in = new FileInputStream(_file);
            // Fills the IV from the first 16 bytes and leaves the stream positioned at the
            // ciphertext for AesCipher.decrypt.
            _enc_in.read(_iv_bytes);

            IvParameterSpec _iv_spec = new IvParameterSpec(_iv_bytes);

            // The output name follows the stored extension, e.g. CCIM2/trip.vd decrypts to
            // DCIM2/trip.mp4 and CCIM2/trip.im to DCIM2/trip.jpg.
            AesCipher.decrypt(_sec_key_spec,_iv_spec, _enc_in, new FileOutputStream(_dec_file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The vault's AES key: made once, then kept in the app's private preferences.
     */
    private SecretKeySpec getVaultKey() throws Exception {
        PrefUtils prefs = PrefUtils.getInstance(getActivity());
        String key = prefs.getString("vaultKey", "");
        // When no key is stored yet, an AES key of the provider's default size is generated,
        // Base64 encoded without line breaks and saved, so later calls return the same key and
        // older files stay readable.
        if (key.length() <= 0) {
            key = Base64.encodeToString(KeyGenerator.getInstance(ALGO_SECRET_KEY_GENERATOR).generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.putString("vaultKey", key);
        }
        // Decodes with the same NO_WRAP flag used when storing, giving back the raw key bytes.
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), ALGO_SECRET_KEY_GENERATOR);
    }

    /**
     * Returns full paths of the entries in the named cache folder; the folder is created first,
     * and a null listFiles result gives an empty list. Order is whatever listFiles returns, which
     * Java leaves unspecified.
     */
    protected List<String> getAllFilePath(String localFolder) {
        createFolder(localFolder);//root folder for file encryption
        List<String> encryptFiles = new ArrayList<String>();
        String _path = getCacheDirPath(localFolder);
        File vaultFolder = new File(_path);
        File[] listOfFile = vaultFolder.listFiles();
        if(listOfFile != null)
        for (int i = 0; i < listOfFile.length; i++) {
            encryptFiles.add(_path+"/"+listOfFile[i].getName());
        }
        return encryptFiles;
    }

    /**
     * Same listing as getAllFilePath but names only; VaultGalleryFragment joins them with
     * getCacheDirPath itself.
     */
    protected List<String> getAllFileName(String localFolder) {
        createFolder(localFolder);//root folder for file encryption
        List<String> encryptFiles = new ArrayList<String>();
        String _path = getCacheDirPath(localFolder);
        File vaultFolder = new File(_path);
        File[] listOfFile = vaultFolder.listFiles();
        if(listOfFile != null)
        for (int i = 0; i < listOfFile.length; i++) {
            encryptFiles.add(listOfFile[i].getName());
        }
        return encryptFiles;
    }


    /**
     * Removes the file through MediaStore by matching its absolute path in the DATA column, and
     * tries a second time if the file still exists. Success is judged by the file being gone, not
     * by the returned row count.
     */
    protected boolean deleteFile(Context context, File file) {
        String[] args = {file.getAbsolutePath()};
        final ContentResolver resolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        resolver.delete(filesUri, MediaStore.Files.FileColumns.DATA + "=?", args);

        if (file.exists()) {
            resolver.delete(filesUri, MediaStore.Files.FileColumns.DATA + "=?", args);
        }

        return !file.exists();
    }

    /**
     * Creates the named folder under the cache dir; returns true when it already exists or mkdirs
     * succeeds.
     */
    boolean createFolder(String folderName) {
        File folder = new File(getActivity().getCacheDir() + File.separator + folderName);
        boolean success = true;

        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        return success;
    }

    boolean createExternalFolder(String folderName) {
        File folder = new File(getExternalPath(folderName));
        boolean success = true;

        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        return success;
    }

    /**
     * No trailing separator, e.g. <cacheDir>/CCIM2; callers add "/" and the file name.
     */
    protected String getCacheDirPath(String folderName) {
        return getActivity().getCacheDir() + File.separator + folderName;
    }

    /**
     * Folder on the primary external storage root, e.g. <externalRoot>/Extract.
     */
    protected String getExternalPath(String folderName) {
        return Environment.getExternalStorageDirectory() + File.separator + folderName;
    }


    /**
     * Delegates to the host BaseActivity and does nothing when the host is missing or of another
     * type.
     */
    protected void openFragment(FragmentManager fragmentManager, int id, Class fragmentClass, Bundle args, boolean addToBackQueue) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) activity.replaceFragment(fragmentManager, id, fragmentClass, args, addToBackQueue);
    }

    /**
     * Returns the fragment from BaseActivity.replaceFragment, or null when not hosted by a
     * BaseActivity.
     */
    protected Fragment replaceFragment(FragmentManager fragmentManager, int id, Class fragmentClass, Bundle args, boolean addToBackQueue) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) return activity.replaceFragment(fragmentManager, id, fragmentClass, args, addToBackQueue);
        return null;
    }

    /**
     * Same null rule as replaceFragment, but adds on top instead of replacing.
     */
    protected Fragment addFragment(FragmentManager fragmentManager, int id, Class fragmentClass, Bundle args, boolean addToBackQueue) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) return activity.addFragment(fragmentManager, id, fragmentClass, args, addToBackQueue);
        return null;
    }

    /**
     * Sets MainActivity's screen type to 1 before popping one back-stack entry, if there is one;
     * getActivity() must be non-null here.
     */
    protected void onBackFromChild() {
        if (getMainActivity() != null) {
            getMainActivity().setScreenType(1);
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    public void onBackPress() {
        // Sub should override if want to support onBackPress callback
    }

    public void onHiddenChangedExpand(boolean hidden) {
        // Sub should override if want to support hidden changed listener
    }

    /**
     * VaultGalleryFragment overrides this to restart its media loader after storage permission is
     * granted.
     */
    public void onRequestPermissionsResultExpand(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Sub should override to handle this if want
    }

    /**
     * Filled by loadAppsIntoList and read by sort and AppListLoadTask. Each load starts a new title
     * list, so loading again adds no duplicate titles.
     */
    private HashMap<String, List<AppItem>> expandableListDetail = new HashMap<>();

    /**
     * Group titles in display order (sensitive, user, system); each is added only when that group
     * found at least one app.
     */
    private List<String> expandableListTitle = new ArrayList<>();
    /**
     * Gathers every app found and is not cleared in loadAppsIntoList, so repeated loads add to it;
     * duplicates are merged only as far as AppItem's equals and hashCode allow.
     */
    private Set<AppItem> allApps = new HashSet<>();


    /**
     * Sorts each group's list in place by AppItem's natural order; titles keep their built order.
     */
    public void sort() {
        Iterator<Map.Entry<String, List<AppItem>>> iterator = expandableListDetail
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<AppItem>> entry = iterator.next();
            Collections.sort(entry.getValue());
        }
    }

    /**
     * Builds the sensitive (8), user (1) and system (4) groups, then marks each app locked from
     * prefs. Apps are keyed by a group preference when groupName is non-empty, otherwise by
     * the global locked set.
     */
    void loadAppsIntoList(String groupName) {
        // Returns early when detached, leaving the previous lists as they were.
        if (getActivity() == null)
            return;
        PackageManager pm = getActivity().getPackageManager();
        expandableListTitle = new ArrayList<>();
        boolean hasSensitive = false;
        // getInstalledApplications(0) also covers packages without a launcher activity, so a
        // sensitive package is found either way.
        for (ApplicationInfo app : pm
                .getInstalledApplications(0)) {
            if (sensitive.contains(app.packageName)) {
                allApps.add(new AppItem(app.loadLabel(pm).toString(), app, 8));
                hasSensitive = true;
            }
        }
        if (hasSensitive)
            expandableListTitle.add(getString(R.string.applist_sensitive_app));
        // Add local apps
        PackageManager packageManager = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(
                intent, 0);
        boolean hasUser = false;
        boolean hasSystem = false;
        // Each launcher activity becomes a system item (type 4) or, unless it belongs to this app,
        // a user item (type 1).
        for (ResolveInfo resolveInfo : pkgAppsList) {
            if (DeviceUtils.isSystemApp(resolveInfo)) {
                AppItem appinfo = new AppItem(resolveInfo.loadLabel(
                        packageManager).toString(), resolveInfo.activityInfo,
                        4);
                allApps.add(appinfo);
                hasSystem = true;
                continue;
            }
            String pkgName = "";
            if (resolveInfo.activityInfo != null
                    && resolveInfo.activityInfo.packageName != null)
                pkgName = resolveInfo.activityInfo.packageName;
            // Excludes this app's own launcher entry from the user group; if the activity is gone,
            // nothing is added.
            boolean notMyAppAddedByUser = getActivity() != null
                    && getActivity().getPackageName() != null
                    && !(getActivity().getPackageName().equals(pkgName));
            if (notMyAppAddedByUser) {
                AppItem appinfo = new AppItem(resolveInfo.loadLabel(
                        packageManager).toString(), resolveInfo.activityInfo,
                        1);
                allApps.add(appinfo);
                hasUser = true;
            }
        }
        if (hasUser) {
            expandableListTitle.add(getString(R.string.applist_user_added_app));
        }
        if (hasSystem)
            expandableListTitle.add(getString(R.string.applist_tit_system));
        // Post setup
        List<AppItem> sensitiveApps = new ArrayList<>();
        List<AppItem> userAdded = new ArrayList<>();
        List<AppItem> system = new ArrayList<>();
        for (AppItem app : this.allApps) {
            switch (app.type) {
                case 8:
                    sensitiveApps.add(app);
                    break;
                case 1:
                    userAdded.add(app);
                    break;
                case 4:
                    system.add(app);
                    break;
            }
        }
        // Keys are the same strings as the titles, so each title finds its list. The map holds all
        // three keys even when a list is empty and its title was not added.
        this.expandableListDetail.put(getString(R.string.applist_sensitive_app), sensitiveApps);
        this.expandableListDetail.put(getString(R.string.applist_user_added_app), userAdded);
        this.expandableListDetail.put(getString(R.string.applist_tit_system), system);
        // Retrieve locked packages within a group
        Set<String> lockedPackages;
        if (groupName != null && groupName.length() > 0) {
            // Example: groupName "grp1" reads the preference "com.aw.locker.grp1".
            String preference = "com.aw.locker." + groupName;
            lockedPackages = PrefUtils.getGroupLockedPackages(getActivity(), preference);
        } else {
            lockedPackages = PrefUtils.getLockedPackages(getActivity());
        }
        Iterator<Map.Entry<String, List<AppItem>>> iterator = expandableListDetail
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<AppItem>> entry = iterator.next();
            for (AppItem app : entry.getValue()) {
                // Overwrites any earlier locked value, so an app whose packageName is not in the
                // chosen set ends up unlocked.
                app.locked = lockedPackages.contains(app.packageName);
            }
        }
    }


    /**
     * Loading runs on the background thread; sorting and onAppsLoaded run on the main thread
     * afterwards.
     */
    public abstract class AppListLoadTask extends AsyncTask<Void, Void, Void> {

        String groupName;

        public AppListLoadTask(String groupName) {
            this.groupName = groupName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAppsInBackground(params);
        }

        protected Void loadAppsInBackground(Void... params) {
            try {
                loadAppsIntoList(groupName);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onAppsLoadedTask(result);
        }

        protected void onAppsLoadedTask(Void result) {
            // Sorting happens on the main thread before the callback, which receives the
            // fragment's own map and list objects.
            sort();
            onAppsLoaded(expandableListDetail, expandableListTitle);
        }

        public abstract void onAppsLoaded(HashMap<String, List<AppItem>> expandableListDetail, List<String> expandableListTitle);
    }

    /**
     * The constructor builds the progress dialog from the given context; onPreExecute shows it and
     * onPostExecute dismisses it before onTaskFinished runs.
     */
    protected abstract class MediaEncryptTask extends AsyncTask<String, Integer, Object> {
        Context context;

        /**
         * encrypt=true uses encryptFile on full paths; false uses encryptFileToExtract on URI paths
         * and exports to external storage.
         */
        public MediaEncryptTask(Context context, Map<Integer, MediaStoreData> mediaById, boolean encrypt) {
            this.mediaById = mediaById;
            this.context = context;
            this.encryptMode = encrypt;
            progressDialog = new ProgressDialog(context);
        }

        Map<Integer, MediaStoreData> mediaById;
        boolean encryptMode;

        @Override
        protected Object doInBackground(String... params) {
            return encryptInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Integer... index) {
            onProgressDeleteSource(index);
        }

        private final ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(context.getString(R.string.txt_please_wait));
            progressDialog.show();
            //what ever you do here will be done before the execution of the background task.

        }

        protected Object encryptInBackground(String... params) {

            // Each entry's key is published after its file is processed, so onProgressDeleteSource
            // can find the same item again.
            for (Map.Entry<Integer, MediaStoreData> entry : mediaById.entrySet()) {
                if (encryptMode) {
                    encryptFile(entry.getValue().getFullPath(), entry.getValue().getFileNameWithoutExtension(), entry.getValue().isVideo());
                }
                else
                encryptFileToExtract(entry.getValue().getUri().getPath(), entry.getValue().getFileNameWithoutExtension(), entry.getValue().isVideoMimeType());
                // the progress update deletes the source, so publish only once it has been processed
                publishProgress(entry.getKey());
            }

            return null;
        }
        protected void onProgressDeleteSource(Integer... index) {
            super.onProgressUpdate(index);

            final String path;
            // The path must match the one given to the encrypt call: the full path in encrypt
            // mode, the URI path in extract mode.
            if (encryptMode)
                path = mediaById.get(index[0]).getFullPath();
            else
            path = mediaById.get(index[0]).getUri().getPath();

            File file = new File(path);
            boolean deleteSuccess;
            // Encrypt mode deletes through MediaStore via deleteFile; extract mode deletes the
            // file directly.
            if (encryptMode) {
                deleteSuccess = deleteFile(context, file);
            } else {
               deleteSuccess = file.delete();
            }

            Log.d("========file deleted: ",deleteSuccess+"");

            // Rescanning the deleted path lets the media scanner update its entry for it.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);


        }


        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);


            // The isShowing check skips dismiss when the dialog was already closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            //what ever you do here will be done after the encryption has finished.
            onTaskFinished();

        }

        /**
         * Runs on the main thread after the dialog is dismissed; the gallery subclass clears its
         * selection and reloads the vault view here.
         */
        public abstract void onTaskFinished();

    }

}
