/*
 * Stateless helpers that check platform version, permissions, device admin and overlay rights,
 * look up packages such as the default launcher and the settings app, and format or compare the
 * current time and date. Several helpers share preference storage through PrefUtils.
 * getDefaultLauncher saves the launcher package, and shouldPromptToday saves a first date and
 * combines it with two boolean flags. getCurrentTime and getCurrentDate produce strings in the
 * shapes that parseTimeToMinutes and isDateChanged split apart.
 */
package org.aw.locker.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.aw.locker.ui.MainActivity;

public abstract  class DeviceUtils {

    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable drawable){

        if (view==null) return;
        // setBackground only exists from Jelly Bean on, so older versions use the older setter.
        // The lint suppression covers the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static ApplicationInfo getAppInfo(String packageName, Context context){
        ApplicationInfo info=null;


        // A null package, a null context and an unknown package all give null rather than
        // throwing.
        if (packageName==null || context==null) return null;

        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getApplicationInfo(packageName, 0);


        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return info;

    }

    /**
     * Returns minutes since midnight for an hh:mm string followed by a marker, and returns 0 when
     * there is no marker. Hour 12 becomes 0 before the pm offset is added: 12:30 pm gives 12*60+30
     * = 750, 12:15 am gives 15, and 9:05 pm gives 21*60+5 = 1265.
     */
    public static int parseTimeToMinutes(String time){
        String[] times = time.split(" ");
        String[] hourParts = times[0].split(":"); // assume hh:mm
        int hour = Integer.parseInt(hourParts[0]);
        if (times.length>=2) {
            // Any marker other than pm is treated as am.
            if (times[1].trim().equalsIgnoreCase("pm")) {
                int hour24 = hour == 12 ? 0 : hour;
                hour24 += 12;
                int minutes = hour24 * 60;
                hour = minutes + Integer.parseInt(hourParts[1]);

            } else {
                int minutes = (hour == 12 ? 0 : hour) * 60;
                hour = minutes + Integer.parseInt(hourParts[1]);
            }
        }else{
            hour = 0;
        }
        return hour;
    }

    public static  String getCurrentTime(){

        Date date =  Calendar.getInstance().getTime();

        // The hh:mm-plus-marker shape is what parseTimeToMinutes splits on.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa");

        return sdf.format(date.getTime());
    }

    public static String getCurrentDayName(){

        Date date =  Calendar.getInstance().getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

        return sdf.format(date);
    }

    public static String getCurrentDate(){

        Date date =  Calendar.getInstance().getTime();

        // After splitting on '-', the day is at index 2 and the month at index 1, which is the
        // layout isDateChanged relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        return sdf.format(date);
    }

    public static boolean isDateChanged(String lastDate){
        boolean isDayChanged = false;

        // A missing or empty stored date counts as a change, so a first run reports true.
        if (lastDate==null || lastDate.length()<=0){
            return true;
        }


        try {
            // A string without three dash-separated numeric parts throws, and the exception is
            // caught below, which leaves the result false.
            String lastDateParts[] = lastDate.split("-");

            String currentDate = DeviceUtils.getCurrentDate();

            String currentDateParts[] = currentDate.split("-");

            // Only the day and the month are compared
            int lastDay = Integer.parseInt(lastDateParts[2]);
            int currentDay = Integer.parseInt(currentDateParts[2]);

            if (lastDay==currentDay){
                int lastMonth = Integer.parseInt(lastDateParts[1]);
                int currentMonth = Integer.parseInt(currentDateParts[1]);

                if (lastMonth!=currentMonth){
                    isDayChanged = true;
                }

            }else {
                isDayChanged = true;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return isDayChanged;

    }

    /**
     * Returns true only when neither boolean flag read below is set and isDateChanged reports the
     * stored date as different from today.
     */
    public static boolean shouldPromptToday(Context context){

        String  LAST_PROMPT_DAY = "32"+"xx"+"18012018";

        // The date is read before it is written. On the first call, the empty value therefore
        // reaches isDateChanged and counts as changed.
        String lastPromptDate =  PrefUtils.getInstance(context).getString(LAST_PROMPT_DAY,"");
        if (lastPromptDate==null || lastPromptDate.trim().length()<=0){
            // Today's date is stored only when no date is present, so this method never overwrites
            // a stored date.
            PrefUtils.getInstance(context).putString(LAST_PROMPT_DAY,DeviceUtils.getCurrentDate());
        }

        // The first flag is checked first, so isDateChanged runs only while that flag is unset.
        return  !PrefUtils.getInstance(context).getBoolean("29"+"xx"+"18012018") && DeviceUtils.isDateChanged(lastPromptDate) && !PrefUtils.getInstance(context).getBoolean("24"+"xx"+"18012018");
    }


    public static boolean isNetworkConnected(Context context){
        boolean isConnected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or an active network that is not connected, gives false.
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected() ){

            isConnected = true;
        }
        return isConnected;
    }

    public static boolean canDrawOverlays(Context context){
        // Before Marshmallow there is no runtime overlay setting to check, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)){
                return false;
            }
        }
        return true;
    }


    public static String getDefaultLauncher(Context context){
        String defaultLauncherPackage = "";

        try {
            final PackageManager pm= context.getPackageManager();

            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category.
            // A null result throws on the next line and is caught, which leaves an empty string.
            ResolveInfo resolveInfo = pm.resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY);
            defaultLauncherPackage = resolveInfo.activityInfo.packageName;

            // Each successful lookup also saves the package under this preference key.
            PrefUtils.getInstance(context).putString("31"+"xx"+"18012018",defaultLauncherPackage);

        }catch (Exception e){
            e.printStackTrace();
        }

        // Guards against a null package name, so callers always get a non-null string.
        if (defaultLauncherPackage==null){
            defaultLauncherPackage = "";
        }
        return defaultLauncherPackage;
    }


    public static boolean isSystemApp(ResolveInfo info) {
        // Tests the FLAG_SYSTEM bit on the app that owns the resolved activity.
        return (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isAdminActive(Context context){

        try{

            // Checks admin status for the receiver component declared in MainActivity. A missing
            // manager or any exception gives false.
            ComponentName componentName = new ComponentName(context, MainActivity.AdminPermissionReceiver.class);

            DevicePolicyManager mDevicePolicyManager =  (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager!=null) {
                if (mDevicePolicyManager.isAdminActive(componentName)) {

                    return true;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    public static String getSettingsPackageName(Context context){
        try{


            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);

            List<ResolveInfo> settingsActivities  =  context.getPackageManager().queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if(settingsActivities!=null && settingsActivities.size() != 0) {

                // When several activities answer the settings action, the first one in the
                // returned list is used. No match, or an error, gives an empty string.
                return settingsActivities.get(0).activityInfo.packageName;

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    public static boolean hasStoragePermission(Context context) {
        // Either storage permission alone is enough. Below Marshmallow the result is true without
        // checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Stores the default launcher (31xx) once the main screen opens. */
    public static void setup(Context context) {
        // The returned package is discarded; only the preference write matters here.
        getDefaultLauncher(context);
    }

    /** App lock on/off (4xx): the app's own lock screen shows only while locking is on. */
    public static boolean isMainLockEnabled(Context context) {
        // Reads through PrefUtils.getPreferences, and a missing value counts as enabled.
        return PrefUtils.getPreferences(context).getBoolean("4xx18012018", true);
    }

    /** The manifest's versionName. */
    public static String getAppVersion() {
        return "1.0";
    }

    public static boolean hasCameraPermission(Context context) {
        // Follows the same version rule as hasStoragePermission, so below Marshmallow this returns
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ;
    }

}
