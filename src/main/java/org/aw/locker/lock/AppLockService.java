package org.aw.locker.lock;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aw.locker.ui.fragments.group.Group;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

/**
 * Polls usage stats for the app in front and shows LockService when that package is locked: by the
 * main locked list, or by an enabled group whose days and hours include now. An unlocked package is
 * locked again when it leaves the front, or, with relock after screen off on (30xx), only when the
 * screen turns off, which locks every app again: each app asks once (34xx 6888), or one password
 * opens all locked apps (6688).
 */
public class AppLockService extends Service {

    static final String CATEGORY = "com.aw.app.locker.intent.category.service_start_stop_event";
    static final String ACTION_STARTED = "com.aw.app.locker.intent.action.service_started";
    static final String ACTION_STOPPED = "com.aw.app.locker.intent.action.service_stopped";
    /** Whether the user left the service on; SecurityService starts it again while this holds. */
    static final String PREF_SERVICE_ON = "app_lock_service_on";
    static final long INTERVAL = 500;

    private static boolean running;
    private static boolean enabled = true;
    private static Set<String> lockedPackages = new HashSet<>();
    private static List<Group> groups = new ArrayList<>();
    private static Map<String, Set<String>> groupPackages = new HashMap<>();
    private static Set<String> unlockedPackages = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private UsageStatsManager usageStats;
    private String lastPackage;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, INTERVAL);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                onScreenOff();
            } else if (PrefUtils.getInstance(context).getBoolean("35xx18012018")
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                addLockedPackage(context, intent.getData().getSchemeSpecificPart());
            }
        }
    };

    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unlockedPackages.add(intent.getStringExtra(LockService.EXTRA_PACKAGE));
        }
    };

    /** Reads whether locking is on (4xx, on until the user turns it off). */
    public static void initialize(Context context) {
        SharedPreferences prefs = PrefUtils.getPreferences(context);
        if (!prefs.contains("4xx18012018")) {
            PrefUtils.getInstance(context).put("4xx18012018", true);
        }
        enabled = prefs.getBoolean("4xx18012018", true);
    }

    public static boolean start(Context context) {
        PrefUtils.getInstance(context).put(PREF_SERVICE_ON, true);
        running = context.startService(new Intent(context, AppLockService.class)) != null;
        return running;
    }

    public static void stop(Context context) {
        PrefUtils.getInstance(context).put(PREF_SERVICE_ON, false);
        running = false;
        context.stopService(new Intent(context, AppLockService.class));
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    static boolean isTurnedOn(Context context) {
        return PrefUtils.getPreferences(context).getBoolean(PREF_SERVICE_ON, true);
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void addLockedPackage(Context context, String packageName) {
        SharedPreferences.Editor editor = PrefUtils.getPreferences(context, "com.aw.locker." + PrefUtils.LOCKED_APPS).edit();
        editor.putBoolean(packageName, true);
        PrefUtils.save(editor);
        notifyLocksChanged(context);
    }

    public static void notifyLocksChanged(Context context) {
        lockedPackages = PrefUtils.getLockedPackages(context);
    }

    public static void reload(Context context) {
        notifyLocksChanged(context);
        reloadGroups(context);
    }

    public static void reloadGroups(Context context) {
        List<Group> list = new ArrayList<>();
        Map<String, Set<String>> packages = new HashMap<>();
        Gson gson = new Gson();
        for (Object json : PrefUtils.getPreferences(context, "com.aw.locker.list.group").getAll().values()) {
            Group group = gson.fromJson((String) json, Group.class);
            list.add(group);
            packages.put(group.getName(), PrefUtils.getGroupLockedPackages(context, "com.aw.locker." + group.getName()));
        }
        groups = list;
        groupPackages = packages;
    }

    /** Drops the deleted group's app list, so a new group of that name starts empty. */
    public static void removeGroup(Context context, Group group) {
        PrefUtils.getPreferences(context, "com.aw.locker." + group.getName()).edit().clear().commit();
        reloadGroups(context);
    }

    /** True when the package is in the main list or in a group active now. */
    static boolean isLocked(String packageName) {
        if (lockedPackages.contains(packageName)) {
            return true;
        }
        int day = dayIndex(DeviceUtils.getCurrentDayName());
        int minutes = DeviceUtils.parseTimeToMinutes(DeviceUtils.getCurrentTime());
        for (Group group : groups) {
            Set<String> packages = groupPackages.get(group.getName());
            if (packages != null && packages.contains(packageName) && isActive(group, day, minutes)) {
                return true;
            }
        }
        return false;
    }

    /** An enabled group is active on its days (0 Monday to 6 Sunday) from its start to its end time. */
    static boolean isActive(Group group, int day, int minutes) {
        boolean[] days = group.getActiveDays();
        return group.isEnabled() && day >= 0 && days != null && days[day]
                && DeviceUtils.parseTimeToMinutes(group.getStartTime()) <= minutes
                && minutes <= DeviceUtils.parseTimeToMinutes(group.getEndTime());
    }

    /** Index (0 Monday to 6 Sunday) of a day name as getCurrentDayName gives it, or -1. */
    static int dayIndex(String dayName) {
        String[] names = new DateFormatSymbols().getWeekdays(); // 1 Sunday to 7 Saturday
        for (int i = 0; i < 7; i++) {
            if (names[(i + 1) % 7 + 1].equalsIgnoreCase(dayName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        initialize(this);
        reload(this);
        unlockedPackages.clear();
        usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(receiver, packageFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(unlockReceiver, new IntentFilter(LockService.ACTION_UNLOCKED));

        handler.post(poll);
        sendStateBroadcast(ACTION_STARTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(poll);
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unlockReceiver);
        sendStateBroadcast(ACTION_STOPPED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendStateBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(CATEGORY);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The last package moved to the front in the usage events of the last 10 seconds is the app in front. */
    void checkForeground() {
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - 10000, now + 1);
        String front = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                front = event.getPackageName();
            }
        }
        // The app's own screens (and its lock screen) neither lock nor count as leaving an app.
        if (front == null || front.equals(getPackageName()) || front.equals(lastPackage)) {
            return;
        }
        boolean relockOnScreenOff = PrefUtils.getInstance(this).getBoolean("30xx18012018");
        if (lastPackage != null && !relockOnScreenOff) {
            unlockedPackages.remove(lastPackage);
        }
        lastPackage = front;
        boolean unlocked = unlockedPackages.contains(front) || relockOnScreenOff && !unlockedPackages.isEmpty()
                && PrefUtils.getInstance(this).getInt("34xx18012018", 6668) == 6688;
        if (enabled && !unlocked && isLocked(front)) {
            LockService.show(this, front, false);
        }
    }

    void onScreenOff() {
        if (PrefUtils.getInstance(this).getBoolean("30xx18012018")) {
            unlockedPackages.clear();
            lastPackage = null;
        }
    }
}
