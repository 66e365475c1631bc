/*
 * Base activity for the kid zone screens: it gathers the apps to show and stores named zones as
 * lists of package names. Loading runs in an AsyncTask subclass. Its background step calls
 * loadInstalledApps, and its main-thread step hands the result to onAppsLoaded. Zones are
 * persisted in the KidZones preferences, one key per zone name, each holding a JSON array that
 * Gson writes and reads.
 */
package org.aw.locker.ui.activities.kidzone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aw.locker.model.AppItem;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

public class BaseKidActivity extends Activity {

    /**
     * Subclasses implement onAppsLoaded, which runs on the main thread after doInBackground. If
     * loading throws, the error is printed and sent to Crashlytics. onAppsLoaded then receives the
     * list held before the call, which starts out empty.
     */
    protected abstract class AppLoadTask extends AsyncTask<Void, Void, Void> {
        List<AppItem> apps = new ArrayList<>();

        public AppLoadTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                apps = loadInstalledApps();
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            onAppsLoaded(apps);
        }

        public abstract void onAppsLoaded(List<AppItem> apps);
    }

    /**
     * Installed apps whose package appears in this list are added to the result, not left out.
     */
    final List<String> sensitivePackages = Arrays.asList("com.android.settings",
            "com.android.vending", "com.google.android.gm", "com.sec.android.gallery3d", "com.facebook.katana",
            "com.facebook.orca", "com.zing.zalo", "com.skype.raider", "com.android.contacts", "com.android.mms");
    /**
     * Kept across calls, so each loadInstalledApps call adds to earlier results. Whether two
     * entries for the same app collapse depends on AppItem's equals and hashCode.
     */
    protected Set<AppItem> installedApps = new HashSet<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Collects from two sources: installed applications whose package is in sensitivePackages, and
     * every launcher activity. System launcher activities are always added; other launcher
     * activities only when they belong to a package other than this app's.
     */
    List<AppItem> loadInstalledApps() {
        PackageManager packageManager = getPackageManager();

        // adds applications
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            // adds the listed packages that are installed
            if (sensitivePackages.contains(applicationInfo.packageName)) {
                // The last constructor argument differs by source: 8 here, 4 for system launcher
                // activities and 1 for other launcher activities.
                installedApps.add(new AppItem(applicationInfo.loadLabel(packageManager).toString(),
                        applicationInfo, 8));
            }
        }

        // adds activities
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        for (ResolveInfo info : packageManager.queryIntentActivities(i, 0)) {
            // adds system apps
            if (DeviceUtils.isSystemApp(info)) {
                AppItem app = new AppItem(info.loadLabel(packageManager).toString(), info.activityInfo, 4);
                installedApps.add(app);
            } else { // ignores own app
                // An activity without package info keeps the empty name. That name never equals
                // this app's package, so such an activity is added.
                String packageName = "";
                if (info.activityInfo != null && info.activityInfo.packageName != null) {
                    packageName = info.activityInfo.packageName;
                }

                if (getPackageName() != null && !getPackageName().equals(packageName)) {
                    AppItem app = new AppItem(info.loadLabel(packageManager).toString(), info.activityInfo, 1);
                    installedApps.add(app);
                }
            }
        }

        // Copied from the hash set, so the order of the returned list is not fixed.
        List<AppItem> retVal = new ArrayList<>();
        retVal.addAll(installedApps);

        return retVal;
    }

    /**
     * Created on the first save and reused afterwards.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Overwrites any list already stored under the same zone name. For example, the names a and b
     * are stored as the JSON string ["a","b"].
     */
    protected void saveList(String zoneName, List<String> packageNames) {
        if (prefsEditor == null) {
            prefsEditor = PrefUtils.getPreferences(this, "KidZones")
                    .edit();
        }

        Gson gson = new Gson();
        String json = gson.toJson(packageNames);
        prefsEditor.putString(zoneName, json);
        PrefUtils.commit(prefsEditor);
    }

    /**
     * A zone with no stored key yields an empty list.
     */
    protected List<String> loadList(String zoneName) {
        List<String> retVal = new ArrayList<>();
        String packageNames =
                getSharedPreferences("KidZones", MODE_PRIVATE).getString(zoneName, "");
        if (packageNames != null && packageNames.length() > 0) {
            Gson gson = new Gson();
            retVal = gson.fromJson(packageNames, new TypeToken<List<String>>() {
            }.getType());
        }
        return retVal;
    }

    /**
     * Every key in these preferences is a zone name, so this set covers all saved zones.
     */
    protected Set<String> getPreferenceKeys() {
        SharedPreferences prefs =
                getSharedPreferences("KidZones", MODE_PRIVATE);
        return prefs.getAll().keySet();
    }

    protected void removePreference(String preferenceKey) {
        getSharedPreferences("KidZones", MODE_PRIVATE).edit().remove(preferenceKey).commit();
    }

}
