package org.aw.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aw.applock.fingerprint.app.locker.R;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around the app's default shared preferences. Every put is written at once; the chained
 * apply() and save() only flush what is pending.
 */
public class PrefUtils {

    /** Prefs name of the main locked list; its file is "com.aw.locker." + this name. */
    public static final String LOCKED_APPS = "locked_apps";

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = getPreferences(this.context);
        this.editor = prefs.edit();
    }

    public static PrefUtils getInstance(Context context) {
        return new PrefUtils(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }

    /** Packages of the main locked list: the keys stored as true in its prefs file. */
    public static Set<String> getLockedPackages(Context context) {
        return getGroupLockedPackages(context, "com.aw.locker." + LOCKED_APPS);
    }

    /** Packages stored as true in the prefs file of that name. */
    public static Set<String> getGroupLockedPackages(Context context, String prefsName) {
        Set<String> packages = new HashSet<>();
        for (Map.Entry<String, ?> entry : getPreferences(context, prefsName).getAll().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                packages.add(entry.getKey());
            }
        }
        return packages;
    }

    public static String generateRecoveryCode(Context context) {
        String code = new PrefUtils(context).getString(R.string.pref_key_recovery_code);
        if (code != null && code.length() > 0) {
            return code;
        }
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    /** True while no pattern or PIN is stored for the chosen lock type, so there is nothing to ask. */
    public boolean isLockSkipped() {
        String type = getString(R.string.pref_key_lock_type);
        if (context.getString(R.string.pref_val_lock_type_pin).equals(type)) {
            return isEmpty(getString(R.string.pref_key_pin));
        }
        return isEmpty(getString(R.string.pref_key_pattern));
    }

    /** True when no lock type has been chosen yet, or its pattern or PIN is missing. */
    public boolean needsLockType() {
        return isEmpty(getString(R.string.pref_key_lock_type)) || isLockSkipped();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(int keyResId, int defResId) {
        return prefs.getBoolean(context.getString(keyResId), context.getResources().getBoolean(defResId));
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getString(int keyResId) {
        return prefs.getString(context.getString(keyResId), null);
    }

    public PrefUtils put(String key, boolean value) {
        editor.putBoolean(key, value).apply();
        return this;
    }

    public PrefUtils put(String key, int value) {
        editor.putInt(key, value).apply();
        return this;
    }

    public PrefUtils put(String key, long value) {
        editor.putLong(key, value).apply();
        return this;
    }

    public PrefUtils put(String key, String value) {
        editor.putString(key, value).apply();
        return this;
    }

    public PrefUtils put(int keyResId, String value) {
        return put(context.getString(keyResId), value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putString(int keyResId, String value) {
        put(keyResId, value);
    }

    public void putString(int keyResId, int valueResId) {
        put(keyResId, context.getString(valueResId));
    }

    /** Stores a value of any of the supported types under the key, its string form otherwise. */
    public void save(String key, Object value) {
        if (value instanceof Boolean) {
            put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            put(key, (Integer) value);
        } else if (value instanceof Long) {
            put(key, (Long) value);
        } else {
            put(key, value == null ? null : value.toString());
        }
    }

    public void apply() {
        editor.apply();
    }

    public void save() {
        editor.apply();
    }
}
