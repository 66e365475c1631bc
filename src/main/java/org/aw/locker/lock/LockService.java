/*
 * Takes two kinds of start request: show asks for the stored password before a package is used,
 * and set asks for a new one. onStartCommand records the package and mode in packageName and
 * newLockType, then showLock builds the window from those fields and the preferences. Strokes from
 * PatternView and the PIN OK button both end in checkEntry, which unlocks, counts a wrong try, or
 * keeps and stores a new entry. Every way out goes through removeLock, which stops fingerprint
 * listening and detaches the window, and then stopSelf. The static instance, set in onCreate and
 * cleared in onDestroy, lets setFingerprintEnabled reach the running screen.
 */
package org.aw.locker.lock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import java.io.File;

import org.aw.locker.camera.IntruderCamera;
import org.aw.locker.ui.FingerprintAuthCallback;
import org.aw.locker.util.PrefUtils;

/**
 * The lock screen: a full-screen overlay window that asks for the stored pattern or PIN before the
 * locked package may be used, or, started with a lock type, asks twice for a new one and stores it.
 */
public class LockService extends Service implements PatternView.OnPatternListener, View.OnClickListener,
        View.OnLongClickListener, View.OnKeyListener {

    /** Sent through LocalBroadcastManager with EXTRA_PACKAGE when the user unlocks a package. */
    public static final String ACTION_UNLOCKED = "com.aw.app.locker.intent.action.unlocked";
    public static final String EXTRA_PACKAGE = "package";
    /**
     * Set by show and startWithLockType and checked in onStartCommand; any other action shows
     * nothing.
     */
    static final String ACTION_SHOW = "com.aw.app.locker.intent.action.show_lock";
    static final String ACTION_SET = "com.aw.app.locker.intent.action.set_lock";

    static LockService instance;

    private WindowManager windowManager;
    private View rootView;
    private PatternView patternView;
    private EditText pinField;
    private TextView messageText;
    private View fingerprintView;
    private FingerprintAuthCallback fingerprintAuth;
    private String packageName;
    /** 0 asks for the stored password; 1 sets a new pattern, 2 a new PIN. */
    private int newLockType;
    /**
     * The first of the two entries in set mode; it is null until one is accepted, and each
     * showLock resets it.
     */
    private String firstEntry;
    /**
     * showLock does not reset this, so wrong tries add up across repeated lock screens until an
     * unlock or an intruder photo clears them.
     */
    private int wrongTries;

    /**
     * Asks for the password before packageName may be used. mainLock is true for the app's own
     * lock (MainActivity); the screen is the same for both.
     */
    public static void show(Context context, String packageName, boolean mainLock) {
        Intent intent = new Intent(context, LockService.class);
        intent.setAction(ACTION_SHOW);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        // A running service gets the intent in onStartCommand, so a second call reaches the same
        // instance.
        context.startService(intent);
    }

    public static void hide(Context context) {
        context.stopService(new Intent(context, LockService.class));
    }

    /**
     * 1 sets a new pattern, any other value a new PIN.
     */
    public static void startWithLockType(Context context, int lockType) {
        Intent intent = new Intent(context, LockService.class);
        intent.setAction(ACTION_SET);
        // It is read back with a default of 1, so an intent without this extra sets a pattern.
        intent.putExtra("lockType", lockType);
        context.startService(intent);
    }

    /**
     * Shows or hides the fingerprint way in on a lock screen that is showing.
     */
    public static void setFingerprintEnabled(boolean enabled) {
        // Acts only while a window is attached and the screen is asking for the stored password;
        // set mode never offers a fingerprint.
        if (instance != null && instance.rootView != null && instance.newLockType == 0) {
            instance.showFingerprint(enabled);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to show, so the service ends at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // This is null for set requests, which carry no package.
        String pkg = intent.getStringExtra(EXTRA_PACKAGE);
        if (ACTION_SHOW.equals(intent.getAction())) {
            // A repeated request for the package already asked for keeps the screen as it is.
            if (rootView == null || newLockType != 0 || !String.valueOf(pkg).equals(packageName)) {
                packageName = pkg;
                newLockType = 0;
                showLock();
            }
        } else if (ACTION_SET.equals(intent.getAction())) {
            // In set mode the icon shown is this app's own.
            packageName = getPackageName();
            // Any type other than 1 becomes a PIN; for example, 3 gives 2.
            newLockType = intent.getIntExtra("lockType", 1) == 1 ? 1 : 2;
            showLock();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the window here keeps a stopped service from leaving its overlay on screen.
        removeLock();
        instance = null;
        super.onDestroy();
    }

    private void showLock() {
        // Drops any earlier window first, so a second show never stacks two overlays.
        removeLock();
        PrefUtils prefUtils = PrefUtils.getInstance(this);
        // Each new screen starts a set sequence from its first entry.
        firstEntry = null;
        rootView = LayoutInflater.from(this).inflate(R.layout.lock_screen_layout, null);
        // Focus lets key events, the back key among them, reach onKey on the root view.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);
        messageText = rootView.findViewById(R.id.lockMessage);
        patternView = rootView.findViewById(R.id.lockPatternView);
        pinField = rootView.findViewById(R.id.lockPinField);
        pinField.setOnKeyListener(this);
        fingerprintView = rootView.findViewById(R.id.lockFingerprint);
        rootView.findViewById(R.id.lockPinOk).setOnClickListener(this);
        View fakeErrorOk = rootView.findViewById(R.id.lockFakeErrorOk);
        fakeErrorOk.setOnClickListener(this);
        fakeErrorOk.setOnLongClickListener(this);

        // A PIN is used in set mode when type 2 was asked for, and in ask mode when the stored
        // lock type is the PIN value; anything else, including no stored type, gives a pattern.
        boolean pin = newLockType == 2 || (newLockType == 0
                && getString(R.string.pref_val_lock_type_pin).equals(prefUtils.getString(R.string.pref_key_lock_type)));
        patternView.setVisibility(pin ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.lockPinGroup).setVisibility(pin ? View.VISIBLE : View.GONE);
        if (newLockType == 0) {
            messageText.setText(pin ? R.string.txt_lock_enter_pin : R.string.txt_lock_draw);
            String size = prefUtils.getString(R.string.pref_key_pattern_size);
            // The grid size is stored as text; with none stored the grid is 3 by 3, which matches
            // the size set mode always stores.
            patternView.setSize(size == null ? 3 : Integer.parseInt(size));
            patternView.setInStealthMode(prefUtils.getBoolean("17xx18012018"));
        } else {
            messageText.setText(pin ? R.string.txt_lock_new_pin : R.string.txt_draw_pattern);
            // New patterns are drawn on a 3 by 3 grid, the size checkEntry saves with them.
            patternView.setSize(3);
        }
        patternView.setOnPatternListener(this);

        try {
            ((ImageView) rootView.findViewById(R.id.lockAppIcon)).setImageDrawable(getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is gone shows no icon.
        }
        // The applied theme pack's folder, ending with a separator, holds its lock background.
        String themeFolder = prefUtils.getString("41xx18012018", "");
        if (themeFolder != null && new File(themeFolder + "bg_lock.png").exists()) {
            ((ImageView) rootView.findViewById(R.id.lockThemeBackground))
                    .setImageBitmap(BitmapFactory.decodeFile(themeFolder + "bg_lock.png"));
        }

        // With the fake error on, ask mode first shows the error panel and hides the lock panel;
        // onLongClick swaps them back.
        boolean fakeError = newLockType == 0 && prefUtils.getBoolean("36xx18012018");
        rootView.findViewById(R.id.lockFakeErrorGroup).setVisibility(fakeError ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.lockPanel).setVisibility(fakeError ? View.GONE : View.VISIBLE);
        // A fingerprint is offered only in ask mode and only when its preference is on.
        showFingerprint(newLockType == 0 && prefUtils.getBoolean("6xx18012018"));

        // Android O and later need the application overlay type; older releases use the phone
        // type.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window fills the whole screen and ignores the screen's decorations, covering what
        // lies beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(rootView, params);
        } catch (Exception e) {
            // Without the overlay permission the window can't be added.
            e.printStackTrace();
            // Clearing rootView keeps removeLock from removing a window that was never added.
            rootView = null;
            stopSelf();
        }
    }

    private void removeLock() {
        // Fingerprint listening is stopped whether or not a window is attached.
        if (fingerprintAuth != null) {
            fingerprintAuth.stopAuthentication();
        }
        if (rootView != null) {
            try {
                // A failed removal is only logged; rootView is cleared either way, so the next
                // showLock starts fresh.
                windowManager.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rootView = null;
        }
    }

    private void showFingerprint(boolean enabled) {
        FingerprintManager manager = null;
        // The fingerprint service is asked for only on Android M and later, and only when enabled;
        // otherwise manager stays null and the view is hidden.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        }
        boolean usable = false;
        // A SecurityException from these calls leaves usable false, which hides the fingerprint
        // view.
        try {
            usable = manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        fingerprintView.setVisibility(usable ? View.VISIBLE : View.GONE);
        // Any earlier listener is stopped first, so calling this again from setFingerprintEnabled
        // never leaves two running.
        if (fingerprintAuth != null) {
            fingerprintAuth.stopAuthentication();
        }
        if (usable) {
            fingerprintAuth = new FingerprintAuthCallback(this) {
                @Override
                public void onAuthenticated() {
                    // A fingerprint match after the window is gone does nothing.
                    if (rootView != null) {
                        unlock();
                    }
                }

                @Override
                public void onHelp(String help) {
                    messageText.setText(help);
                }

                @Override
                public void onFailed() {
                    messageText.setText(R.string.txt_fingerprint_failed);
                }
            };
            fingerprintAuth.startAuthentication(manager, null);
        }
    }

    private void unlock() {
        // AppLockService listens for this broadcast and adds the package to its unlocked set, so
        // its polling does not show the lock again.
        Intent intent = new Intent(ACTION_UNLOCKED);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // A successful unlock clears the wrong try count.
        wrongTries = 0;
        removeLock();
        stopSelf();
    }

    /**
     * Counts a failed try; with the intruder selfie on, the chosen number of tries (the
     * wrong_time_intruder position plus one) takes a picture and starts the count again.
     */
    void onWrongTry() {
        wrongTries++;
        PrefUtils prefUtils = PrefUtils.getInstance(this);
        // With the intruder selfie on and its count at 2, the third wrong try takes the picture
        // and the count returns to 0.
        if (prefUtils.getBoolean("37xx18012018") && wrongTries >= prefUtils.getInt("40xx18012018", 0) + 1) {
            wrongTries = 0;
            IntruderCamera.getInstance(getApplicationContext()).captureIntruder();
        }
    }

    /**
     * Asking: the entry unlocks when it equals the stored one. Setting: the first entry is kept and
     * the second, when equal, is stored with its lock type.
     */
    private void checkEntry(String entry, boolean pin) {
        PrefUtils prefUtils = new PrefUtils(this);
        if (newLockType == 0) {
            // The entry is compared as plain text with the stored PIN or pattern string; with none
            // stored, equals returns false and the try counts as wrong.
            if (entry.equals(prefUtils.getString(pin ? R.string.pref_key_pin : R.string.pref_key_pattern))) {
                unlock();
                return;
            }
            messageText.setText(R.string.txt_lock_wrong);
            onWrongTry();
        } else if (entry.length() < 4) {
            // Set mode refuses entries shorter than 4 characters: four digits for a PIN, or four
            // cells for a 3 by 3 pattern, since each cell index there is one digit.
            messageText.setText(pin ? R.string.txt_lock_new_pin : R.string.txt_draw_4_point);
        } else if (firstEntry == null) {
            // The first acceptable entry is kept, and the method returns before the wrong display
            // below.
            firstEntry = entry;
            messageText.setText(pin ? R.string.txt_lock_pin_again : R.string.txt_draw_two);
            if (!pin) {
                // Clears a pattern at once so the second one can be drawn.
                patternView.clearPattern();
            }
            return;
        } else if (!firstEntry.equals(entry)) {
            // firstEntry is kept after a mismatch, so the next entry is compared with it again
            // rather than starting over.
            messageText.setText(pin ? R.string.txt_lock_pin_not_match : R.string.pattern_change_not_match);
        } else {
            if (pin) {
                prefUtils.putString(R.string.pref_key_pin, entry);
                prefUtils.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pin);
            } else {
                prefUtils.putString(R.string.pref_key_pattern, entry);
                prefUtils.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
                // The stored size is 3, which matches the grid set mode drew on.
                prefUtils.putString(R.string.pref_key_pattern_size, String.valueOf(3));
            }
            prefUtils.save();
            Toast.makeText(this, R.string.txt_lock_saved, Toast.LENGTH_SHORT).show();
            removeLock();
            stopSelf();
            return;
        }
        if (!pin) {
            // In pattern mode a wrong entry shows red and clears itself after 600 ms; in PIN mode
            // the field was already emptied.
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600L);
        }
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending delayed clear so it cannot wipe the stroke that has just begun.
        patternView.cancelClearDelay();
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternDetected() {
        checkEntry(patternView.getPatternString(), false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lockPinOk) {
            String entry = pinField.getText().toString();
            // The field is emptied before checking, so a wrong PIN never stays on screen.
            pinField.setText("");
            checkEntry(entry, true);
        } else if (v.getId() == R.id.lockFakeErrorOk) {
            // A tap closes the "stopped" app, as the error it mimics would.
            goHome();
        }
    }

    /**
     * A long press on the fake error's OK passes it and shows the lock.
     */
    @Override
    public boolean onLongClick(View v) {
        // Shows the real lock panel in place of the fake error, and the screen stays up.
        rootView.findViewById(R.id.lockFakeErrorGroup).setVisibility(View.GONE);
        rootView.findViewById(R.id.lockPanel).setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on key up handles each press once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (newLockType == 0) {
                // In ask mode back leaves for the home screen, so the locked app stays hidden.
                goHome();
            } else {
                // A new password closes unsaved, leaving the user where they were.
                removeLock();
                stopSelf();
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves the locked package for the home screen.
     */
    private void goHome() {
        // The home intent needs the new task flag because a service has no activity task of its
        // own.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        removeLock();
        stopSelf();
    }
}
