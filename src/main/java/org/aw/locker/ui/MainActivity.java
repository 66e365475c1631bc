/*
 * Runs the app's main screen: a navigation drawer whose item ids are routed by
 * onDrawerItemSelected either to instant toggles, which flip a stored preference and mirror it on
 * the drawer's menu adapter, or to a pending screen id that openPendingFragment later passes to
 * openFragmentForType. onCreate seeds first-run preferences, sets up analytics, the drawer and the
 * lock manager, shows the lock screen once and starts SecurityService. Each onResume either runs
 * the lock check or, when a flag marks a return from a system screen, billing or a permission
 * prompt, skips it once and clears every such flag. The relock, admin, intruder and exit dialogs
 * write their choices back to preferences and the drawer.
 */
package org.aw.locker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.R;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.List;

import org.aw.applock.LockManager;
import org.aw.locker.lock.AppLockService;
import org.aw.locker.lock.LockService;
import org.aw.locker.lock.SecurityService;
import org.aw.locker.ui.activities.BillingActivity;
import org.aw.locker.ui.activities.kidzone.KidActivity;
import org.aw.locker.ui.dialog.FakeErrorDialog;
import org.aw.locker.ui.dialog.ExitAppDialog;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.ui.dialog.RateUsDialog;
import org.aw.locker.ui.fragments.AppListFragment;
import org.aw.locker.ui.fragments.IntruderDetailFragment;
import org.aw.locker.ui.fragments.IntruderSelfieFragment;
import org.aw.locker.ui.fragments.MainFragment;
import org.aw.locker.ui.fragments.MediaDetailFragment;
import org.aw.locker.ui.fragments.NavigationFragment;
import org.aw.locker.ui.fragments.SettingBaseFragment;
import org.aw.locker.ui.fragments.VaultBaseFragment;
import org.aw.locker.ui.fragments.group.GroupParentFragment;
import org.aw.locker.ui.fragments.theme.ThemeFolderFragment;
import org.aw.locker.ui.fragments.theme.ThemeListFragment;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

public class MainActivity extends BillingActivity implements NavigationFragment.NavigationListener {

    /**
     * Device admin component passed to the device policy manager by setDeviceAdminEnabled. Its
     * callbacks do nothing, so admin state is read elsewhere through DeviceUtils.isAdminActive
     * rather than tracked here.
     */
    public static class AdminPermissionReceiver extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        }
    }

    /**
     * Taken from the "setup" extra in onCreate. While true, updateLockState returns before
     * locking; the launch call leaves it set and the next non-launch call clears it, so exactly
     * one later lock check is skipped as well.
     */
    private boolean setupMode = false;
    /**
     * Set when any permission result arrives, because the permission prompt pauses and resumes
     * this activity; the next onResume then skips the lock check and clears it.
     */
    boolean permissionResultReceived = false;

    private LockManager lockManager;
    /**
     * Used to store the last screen title.
     */
    private CharSequence savedTitle;

    /**
     * The currently shown screen type
     */
    private int screenType;

    /**
     * The filter is built once in onCreate; the receiver is registered in onResume and
     * unregistered in onPause, so the drawer's service state is only updated while the screen is
     * visible.
     */
    private IntentFilter serviceStateFilter;
    private BroadcastReceiver serviceStateReceiver;

    /**
     * Holds the "buyVIP" extra read after billing inventory loads; when true the purchase flow
     * starts at once.
     */
    private boolean buyVipRequested;

    /**
     * Request code for the overlay permission settings screen, matched in onActivityResult.
     */
    final int overlayRequestCode = 6789;
    boolean returnedFromOverlaySettings = false;

    /**
     * Request code shared by the camera and storage permission request; its result leads to
     * handleIntruderToggle.
     */
    int storageRequestCode = 246;

    /**
     * When true, the next onResume skips the lock check; onResume resets it together with the
     * other skip flags.
     */
    private boolean skipResumeLoad = false;

    /**
     * Static so that code outside this activity can set it before leaving; the next onResume of
     * this activity skips the lock check once and resets it.
     */
    public static boolean skipRefresh;

    private NavigationFragment navigationFragment;

    /**
     * Set to a new instance only for screen ids 8, 10 and 25 in openFragmentForType;
     * handleSearchIntent checks it for an AppListFragment before forwarding a query.
     */
    private Fragment currentContentFragment;
    /**
     * Drawer selections that open a screen are parked here and in hasPendingFragment until
     * openPendingFragment consumes them.
     */
    private int pendingFragmentType = -1;
    private boolean hasPendingFragment;

    private FirebaseAnalytics analytics;

    public MainActivity() {
        super();
    }

    public void refreshNavigation() {
        if (navigationFragment != null) {
            navigationFragment.refreshDrawer();
        }
    }

    /**
     * Raises the image loader's memory category and then shows the home screen; onCreate calls it,
     * so the home fragment is the first content shown.
     */
    void setImageMemoryHigh() {
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
        openHomeFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call runs first for every code; afterwards the flag is set so the resume
        // caused by the permission prompt skips the lock check.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionResultReceived = true;
        if (requestCode == storageRequestCode) {
            // Only the first grant result is checked, which is the camera entry in the array built
            // by requestCameraAndStoragePermissions; on a grant the intruder feature is toggled,
            // on denial nothing changes.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleIntruderToggle();
            }
        } else {
            // Code 579 belongs to the content fragment, which is cast to VaultBaseFragment and
            // handed the whole result; all other codes go to the superclass.
            if (requestCode == 579) {
                VaultBaseFragment fragment = (VaultBaseFragment) getCurrentFragment();
                if (fragment != null) {
                    fragment.onRequestPermissionsResultExpand(requestCode, permissions, grantResults);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    void openHomeFragment() {
        openFragment(R.id.container, MainFragment.class, new Bundle(), false);
    }

    void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Stores the install timestamp and app version only while the timestamp preference still reads
     * 0, so later launches keep the first values. Example: first run stores the current millis,
     * and every later run sees a non-zero value and skips both writes.
     */
    void recordFirstLaunch() {
        if (PrefUtils.getInstance(this).getLong("7xx18012018", 0L) == 0L) {
            PrefUtils.getInstance(this).put("7xx18012018", Calendar.getInstance().getTimeInMillis());
            PrefUtils.getInstance(this).put("32xx18012018", DeviceUtils.getAppVersion());
        }
    }

    /**
     * Notification channels exist only from API 26; the channel is created with low importance,
     * and Android ignores re-creating a channel that already exists, so running this on each
     * launch is harmless.
     */
    void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(com.aw.applock.fingerprint.app.locker.R.string.default_notification_channel_id);
            String channelName = getString(com.aw.applock.fingerprint.app.locker.R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intruder receiver is registered first so a local broadcast sent during setup can
        // already add the drawer item; onDestroy unregisters it.
        super.onCreate(savedInstanceState);
        registerIntruderReceiver();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // First-run block: marks that it has run and switches on the preference that
        // toggleLockNewApp flips, so locking of newly installed apps starts enabled.
        if (!PrefUtils.getInstance(this).getBoolean("1990xx18012018")) {
            PrefUtils.getInstance(this).put("1990xx18012018", true);
            PrefUtils.getInstance(this).put("35xx18012018", true);
        }
        createNotificationChannel();
        recordFirstLaunch();
        initAnalytics();
        PrefUtils.getInstance(this).put("5xx18012018", true);
        // If the setup flag is present, initialize setup mode
        Intent intent = getIntent();
        if (intent != null) {
            // A missing "setup" extra gives false, so normal launches run the lock check.
            setupMode = intent.getBooleanExtra("setup", false);
        }

        // The layout must be set before the drawer fragment is looked up by id below.
        setContentView(com.aw.applock.fingerprint.app.locker.R.layout.activity_main);

        AppLockService.initialize(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean isTimeLimitUnlock = bundle.getBoolean("3xx18012018");
        }
        // Records the settings package flag and processes a search intent that may have started
        // the activity.
        saveSettingsPackageFlag();
        handleSearchIntent();

        // Used to display the correct service state (Running/Stopped)
        serviceStateReceiver = new ServiceStateReceiver();
        serviceStateFilter = new IntentFilter();
        // An incoming broadcast must carry both this category and one of the two actions to reach
        // the receiver.
        serviceStateFilter.addCategory("com.aw.app.locker.intent.category.service_start_stop_event");
        serviceStateFilter.addAction("com.aw.app.locker.intent.action.service_started");
        serviceStateFilter.addAction("com.aw.app.locker.intent.action.service_stopped");

        // Set up the drawer.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(
                com.aw.applock.fingerprint.app.locker.R.id.navigation_drawer);
        // The drawer fragment comes from the layout, so it is non-null here only because
        // setContentView ran above; later code uses getMenuAdapter on it to mirror each toggle.
        navigationFragment.setUp(com.aw.applock.fingerprint.app.locker.R.id.navigation_drawer,
                findViewById(com.aw.applock.fingerprint.app.locker.R.id.drawer_layout));

        savedTitle = getTitle();

        PrefUtils.getInstance(this).getBoolean("24xx18012018");
        // Also opens the home fragment, so it must run after the layout exists.
        setImageMemoryHigh();

        // lockManager must exist before resetPasswordState, which reads and resets it, and before
        // onPause stops it.
        lockManager = new LockManager();

        resetPasswordState();
        // Launch call: with no "unlocked" extra the lock screen is shown, and the extra is then
        // set to true so the first onResume that follows does not show it a second time.
        updateLockState(false, true);
        // Asks for the overlay permission; the lock screen needs it, and onActivityResult finishes
        // the activity if the user returns without granting it.
        checkOverlayPermission();

        // First run only: the fingerprint preference starts false, so toggleFingerprint turns it
        // on and tells LockService.
        if (!PrefUtils.getInstance(this).getBoolean("15xx18012018")) {
            PrefUtils.getInstance(this).put("15xx18012018", true);
            toggleFingerprint();
        }
        DeviceUtils.setup(this);
        Intent securityIntent = new Intent(this, SecurityService.class);
        // From API 26 a background start of a service must use startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(securityIntent);
        } else {
            startService(securityIntent);
        }
    }

    @Override
    protected void onInventoryLoaded() {
        // Runs once billing inventory is known, so a "buyVIP" request in the launch intent can
        // start a purchase immediately.
        super.onInventoryLoaded();
        buyVipRequested = false;
        Intent intent = getIntent();
        if (intent != null) {
            buyVipRequested = intent.getBooleanExtra("buyVIP", false);
            if (buyVipRequested) {
                purchaseVip();
            }
        }
    }

    @Override
    protected void onPurchaseStarted() {
        // Hides the drawer's ads entry and records the purchase preference as soon as a purchase
        // starts.
        super.onPurchaseStarted();
        if (navigationFragment != null && navigationFragment.getMenuAdapter() != null) {
            navigationFragment.getMenuAdapter().removeAdsItem();
        }
        PrefUtils.getInstance(this).put("24xx18012018", true);
    }

    /**
     * Below API 23 the overlay permission is granted at install, and when it is already granted
     * nothing is shown. Otherwise a dialog offers to open the overlay settings page; if no
     * activity can handle that intent, a toast is shown instead, and any ActivityNotFoundException
     * is logged.
     */
    void checkOverlayPermission() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(this)) {
                return;
            }
            new PermissionDialog(this, false) {
                @Override
                public void onTurnOn(Dialog dialog, boolean isUsageAccess) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.aw.applock.fingerprint.app.locker"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // The result comes back to onActivityResult under overlayRequestCode.
                        startActivityForResult(intent, overlayRequestCode);

                    } else {
                        Toast.makeText(MainActivity.this, getString(com.aw.applock.fingerprint.app.locker.R.string.txt_cant_open_usage_access), Toast.LENGTH_SHORT).show();
                    }
                }
            }.show();

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Writes a true flag whose key is the settings package name from DeviceUtils; a null or empty
     * name writes nothing.
     */
    private void saveSettingsPackageFlag() {
        // Store a flag under the package name reported by DeviceUtils
        String settingsPackage = DeviceUtils.getSettingsPackageName(this);
        if (settingsPackage != null && settingsPackage.length() > 0) {
            SharedPreferences.Editor editor = PrefUtils.getPreferences(this).edit();
            editor.putBoolean(settingsPackage, true);
            PrefUtils.save(editor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == overlayRequestCode) {
            // Set before any branch so the resume that follows the settings screen skips the lock
            // check.
            returnedFromOverlaySettings = true;
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                resetPasswordState();
            } else if (resultCode == RESULT_CANCELED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    resetPasswordState();
                } else {
                    this.finish();
                }
            }
        } else if (requestCode == adminRequestCode) {
            if (resultCode == RESULT_OK) {
                AppLockService.addLockedPackage(this, DeviceUtils.getSettingsPackageName(MainActivity.this));
                openFragment(R.id.container, MainFragment.class, new Bundle(), false);
                if (navigationFragment != null) {
                    navigationFragment.getMenuAdapter().setPreventUninstallFlag(true);
                }
            }
        }
    }

    /**
     * Requests camera and both storage permissions together when either is missing; does nothing
     * when both are held. The answer arrives in onRequestPermissionsResult under
     * storageRequestCode.
     */
    public void requestCameraAndStoragePermissions() {
        if (!DeviceUtils.hasCameraPermission(this) || !DeviceUtils.hasStoragePermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storageRequestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("Main", "onResume");
        // The lock check runs only when no skip flag is set; otherwise every flag, including the
        // billingInProgress flag inherited from BillingActivity, is cleared together, so one
        // return from another screen skips exactly one check whichever flag caused it.
        if (!skipResumeLoad && !billingInProgress && !adminRequested && !permissionResultReceived &&
                !returnedFromOverlaySettings && !skipRefresh) {
            updateLockState(true, false);
        } else {
            skipResumeLoad = false;
            billingInProgress = false;
            adminRequested = false;
            permissionResultReceived = false;
            returnedFromOverlaySettings = false;
            skipRefresh = false;
        }

        // Registering before refreshing means the drawer shows the current service state at once
        // and then follows start and stop broadcasts while visible.
        registerReceiver(serviceStateReceiver, serviceStateFilter);
        refreshServiceState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the lock screen shown for this activity, stops receiving service broadcasts and
        // stops the lock manager; onResume decides again whether to lock.
        LockService.hide(this);
        unregisterReceiver(serviceStateReceiver);

        lockManager.stop();
    }

    @Override
    protected void onDestroy() {
        Log.v("Main", "onDestroy");
        // Matches the registration made at the start of onCreate.
        unregisterIntruderReceiver();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("", "onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so handleSearchIntent and updateLockState read the new one; a
        // new intent without the "unlocked" extra makes the next lock check show the lock screen.
        setIntent(intent);
        handleSearchIntent();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps savedTitle equal to whatever title was last set.
        super.setTitle(title);
        savedTitle = title;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.aw.applock.fingerprint.app.locker.R.menu.global, menu);
        return true;
    }

    /**
     * Generates and stores a fresh recovery code on every call; resetPasswordState calls it at
     * launch and after the overlay screen returns.
     */
    void saveRecoveryCode() {
        new PrefUtils(this)
                .put(com.aw.applock.fingerprint.app.locker.R.string.pref_key_recovery_code, PrefUtils.generateRecoveryCode(this))
                .apply();
    }

    /**
     * Returns true when no lock type dialog was shown; the lock manager is reset in both cases.
     */
    private boolean resetPasswordState() {
        saveRecoveryCode();
        boolean result = DialogFactory.showLockTypeDialogIfEnabled(this, lockManager);
        lockManager.reset();
        return !result;
    }

    /**
     * The "unlocked" extra carries state between calls: it is set to the opposite of isResume.
     * Trace: launch call with no extra locks, then stores true; the first resume reads true, skips
     * locking and stores false; every later resume reads false and shows the lock screen.
     */
    private void updateLockState(boolean isResume, boolean isLaunch) {
        // Disable lock state updates while setting up
        if (setupMode) {
            if (!isLaunch) {
                setupMode = false;
            }
            return;
        }

        boolean unlocked = getIntent().getBooleanExtra("com.aw.app.locker.unlocked", false);
        // The lock is skipped entirely when the user chose to skip it or the main lock is disabled
        // in DeviceUtils.
        boolean skipLock = new PrefUtils(this).isLockSkipped() || !DeviceUtils.isMainLockEnabled(this);
        boolean shouldLock = skipLock ? false : !unlocked;

        if (shouldLock) {
            LockService.show(this, getPackageName(), true);
        }

        getIntent().putExtra("com.aw.app.locker.unlocked", !isResume);
    }

    /**
     * Asks AppLockService whether it runs and copies that to the drawer; called from onResume and
     * on each service broadcast.
     */
    private void refreshServiceState() {
        Log.d("Main", "UPDATE LAYOUT Setting service state: " + AppLockService.isRunning(this));
        navigationFragment.getMenuAdapter().setServiceRunningFlag(AppLockService.isRunning(this));
    }

    /**
     * Handles the {@link Intent} which MainActivity receives.
     */
    private void handleSearchIntent() {
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            Log.d("MainActivity", "Action search!");
            // Search results are only forwarded while screenType is 1 and the query extra is
            // present.
            if (screenType == 1) {
                String query = getIntent().getStringExtra(SearchManager.QUERY);
                // Screen type 1 is the home screen, whose pages this field does not hold.
                if (query != null && currentContentFragment instanceof AppListFragment) {
                    ((AppListFragment) currentContentFragment).onSearch(query);
                }
            }
        }
    }

    /**
     * Lets fragments record which screen id is shown, which handleSearchIntent and
     * openFragmentForType read.
     */
    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    /**
     * Ids with a direct action run it here and return false, following the existing comment that
     * the item is not opened yet; ids with no branch here are stored as pending and true is
     * returned. Example: id 3 is stored, then openPendingFragment calls openFragmentForType(3),
     * which shows SettingBaseFragment.
     */
    @Override
    public boolean onDrawerItemSelected(int id) {

        if (id == 0) {
            toggleService();
            return false; // Do not open navigation item yet
        } else if (id == 9) {
            toggleAppLockService();
            return false;
        } else if (id == 11) {
            toggleFingerprint();
            return false;
        } else if (id == 13) {
            togglePatternStealth();
            return false;
        } else if (id == 17) {
            showLockTypeDialog();
            return false;
        } else if (id == 15) {
            purchaseVip();
            return true;
        } else if (id == 16) {
            // Switches to the kid screen without animation and finishes this activity, so back
            // does not return here.
            Intent intent = new Intent(this, KidActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            return true;
        } else if (id == 18) {
            toggleLockNewApp();
            return false;
        } else if (id == 19) {
            handleAdminToggle();
            return false;
        } else if (id == 20) {
            // The first time the preference is off, an explanation dialog is shown and the feature
            // is switched on only from its confirm action; when it is already on, the toggle
            // switches it off directly.
            if (!PrefUtils.getInstance(this).getBoolean("36xx18012018")) {
                new FakeErrorDialog(this) {
                    @Override
                    public void onEnableFakeError(Dialog dialog) {
                        toggleFakeError();
                        dialog.dismiss();
                    }
                }.show();

            } else {
                toggleFakeError();
            }
            return false;
        } else if (id == 21) {
            showShareDialog();
            return true;
        } else if (id == 22) {
            onRateRequested();
            return true;
        } else if (id == 23) {
            // With a permission missing the request is made and the toggle runs later from
            // onRequestPermissionsResult; with both held it runs now.
            if (!DeviceUtils.hasCameraPermission(this) || !DeviceUtils.hasStoragePermission(this)) {
                requestCameraAndStoragePermissions();
            } else {
                handleIntruderToggle();
            }
            return false;
        }


        hasPendingFragment = true;
        pendingFragmentType = id;
        return true;
    }

    /**
     * When the selfie preference is on it is switched off at once; when off, the intruder dialog
     * asks for a threshold and switching on happens from that dialog.
     */
    private void handleIntruderToggle() {
        if (PrefUtils.getInstance(this).getBoolean("37xx18012018")) {
            PrefUtils.getInstance(this).put("37xx18012018", false);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setSelfieFlag(false);
            }
        } else {
            showIntruderDialog(this);
        }
    }

    private void toggleFakeError() {
        // The preference defaults to false, so the first toggle turns the feature on and the
        // drawer flag follows the stored value.
        boolean newValue = !PrefUtils.getInstance(this).getBoolean("36xx18012018");
        PrefUtils.getInstance(this).put("36xx18012018", newValue);
        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setFakeErrorFlag(newValue);
        }
    }

    private void togglePatternStealth() {

        // The explanation toast appears only when the setting is being switched on.
        boolean newValue = !PrefUtils.getInstance(this).getBoolean("17xx18012018");

        if (newValue) {
            Toast.makeText(this, getString(com.aw.applock.fingerprint.app.locker.R.string.pref_desc_pattern_stealth), Toast.LENGTH_LONG).show();
        }
        PrefUtils.getInstance(this).put("17xx18012018", newValue);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setPatternFlag(newValue);
        }
    }

    private void showLockTypeDialog() {
        showRelockScreenOffDialog(this);
    }

    /**
     * Handles the fingerprint on/off toggle
     */
    private void toggleFingerprint() {

        // Stores the new value, pushes it to LockService so the lock screen uses it, then updates
        // the drawer.
        boolean newValue = !PrefUtils.getInstance(this).getBoolean("6xx18012018");
        PrefUtils.getInstance(this).put("6xx18012018", newValue);
        LockService.setFingerprintEnabled(newValue);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setFingerprintFlag(newValue);
        }
    }

    /**
     * Set when the device admin screen is started so the resume after it skips the lock check;
     * onResume clears it.
     */
    boolean adminRequested = false;

    private void toggleAppLockService() {
        // Flips the stored value and hands it to AppLockService before updating the drawer.
        boolean newValue = !PrefUtils.getInstance(this).getBoolean("4xx18012018");
        PrefUtils.getInstance(this).put("4xx18012018", newValue);
        AppLockService.setEnabled(newValue);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setAppLockFlag(newValue);
        }
    }

    private void toggleLockNewApp() {
        boolean newValue = !PrefUtils.getInstance(this).getBoolean("35xx18012018");
        PrefUtils.getInstance(this).put("35xx18012018", newValue);

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setNewAppFlag(newValue);
        }
    }

    /**
     * When admin is inactive the user is first shown an explanation prompt; when active, admin is
     * removed at once with no confirmation and the drawer flag is cleared.
     */
    private void handleAdminToggle() {

        if (!DeviceUtils.isAdminActive(this)) {
            showAdminPrompt(this);
        } else {
            setDeviceAdminEnabled(false);

            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setPreventUninstallFlag(false);
            }
        }
    }

    /**
     * Handles the actual service on/off toggle
     */
    private void toggleService() {
        boolean isRunning;

        // The drawer flag is set from the actual outcome: false after stopping, the result of
        // AppLockService.start after starting, or false when a lock type dialog was shown first.
        if (AppLockService.isRunning(this)) {
            // Service is running, stop
            Log.d("", "toggleService() Service is running, now stopping");
            AppLockService.stop(this);
            isRunning = false;
        } else {
            // Service is stopped, start
            boolean pwScreenStarted = DialogFactory.showLockTypeDialogIfEnabled(this, lockManager);
            if (!pwScreenStarted) {
                isRunning = AppLockService.start(this);
            } else {
                isRunning = false;
                lockManager.reset();
            }

        }

        if (navigationFragment != null) {
            navigationFragment.getMenuAdapter().setServiceRunningFlag(isRunning);
        }
    }

    /**
     * Called through NavigationListener; clearing the flag after opening means a second call
     * without a new selection does nothing.
     */
    @Override
    public void openPendingFragment() {
        if (hasPendingFragment) {
            openFragmentOfType(pendingFragmentType);
            hasPendingFragment = false;
        }
    }

    /**
     * Ids 2 and 14 open dialogs and return without changing screenType. Every other id sets
     * screenType at the end, even one with no matching branch, which opens nothing. The bundle may
     * be null for ids 1, 3, 8, 10 and 25.
     */
    public void openFragmentForType(int id, Bundle bundle) {
        Log.d("=========TYPE: ", id + " | " + screenType);
        if (id == 2) {
            AlertDialog dialog = DialogFactory.createLockTypeDialog(this);
            dialog.show();
            return;
        }
        if (id == 14) {
            languageDialog(this);
            return;
        }
        if (id == 1) {
            openFragment(R.id.container, MainFragment.class, bundle, false);
        } else if (id == 3) {
            openFragment(R.id.container, SettingBaseFragment.class, bundle, true);
        } else if (id == 8) {
            currentContentFragment = new MediaDetailFragment();
            openFragment(R.id.container, MediaDetailFragment.class, bundle, true);
        } else if (id == 10) {
            logUseScheduleFunction();
            currentContentFragment = new GroupParentFragment();
            openFragment(R.id.container, GroupParentFragment.class, bundle, true);
        } else if (id == 12) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Id 12 reuses the home fragment with the "media" flag, creating a bundle when none
            // was passed.
            bundle.putBoolean("media", true);
            openFragment(R.id.container, MainFragment.class, bundle, false);
        } else if (id == 28) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            openFragment(R.id.container, ThemeListFragment.class, bundle, true);
        } else if (id == 24) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            openFragment(R.id.container, IntruderSelfieFragment.class, bundle, true);
        } else if (id == 25) {
            currentContentFragment = new IntruderDetailFragment();
            openFragment(R.id.container, IntruderDetailFragment.class, bundle, true);
        }

        screenType = id;
    }

    public void openFragmentOfType(int id) {
        openFragmentForType(id, null);
    }

    @Override
    public void onDefaultAction() {
    }


    @Override
    public void showShareDialog() {
        AlertDialog dialog = DialogFactory.createShareDialog(this, false);
        dialog.show();
    }

    @Override
    public void onRateRequested() {
        openMarketPage();
    }

    /**
     * The intent is started only when at least one activity handles the market uri, so on a device
     * without such a handler the rate action does nothing instead of throwing.
     */
    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() >= 1) {
            startActivity(intent);
        }
    }

    /**
     * Returns the fragment in the content container, or null if the lookup throws.
     */
    @Override
    public Fragment getCurrentFragment() {
        try {
            return getSupportFragmentManager().findFragmentById(R.id.container);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment fragment = getCurrentFragment();
            // Any fragment other than the home one is treated as a VaultBaseFragment; the listed
            // screens handle back themselves, while home or any other screen goes to the exit
            // dialogs. An exception anywhere finishes the activity and is logged.
            if (fragment != null && !(fragment instanceof MainFragment)) {
                VaultBaseFragment vaultBaseFragment = (VaultBaseFragment) getCurrentFragment();
                if (vaultBaseFragment != null && (vaultBaseFragment instanceof MediaDetailFragment
                        || vaultBaseFragment instanceof SettingBaseFragment
                        || vaultBaseFragment instanceof GroupParentFragment
                        || vaultBaseFragment instanceof IntruderSelfieFragment
                        || vaultBaseFragment instanceof IntruderDetailFragment
                        || vaultBaseFragment instanceof ThemeListFragment
                        || vaultBaseFragment instanceof ThemeFolderFragment)) {
                    vaultBaseFragment.onBackPress();
                } else {
                    showExitDialogs();
                }
            } else {
                showExitDialogs();
            }
        } catch (Exception e) {
            finish();
            Crashlytics.logException(e);
        }
    }

    /**
     * Exit confirmation: cancel only closes the dialog, exit closes it and finishes the activity.
     */
    void showExitConfirm() {
        new ExitAppDialog(this) {
            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onExit(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        }.show();
    }

    void showRateDialog() {
        // Declining stores a preference so later exits skip this dialog and go straight to the
        // confirmation; both choices finish the activity.
        new RateUsDialog(this) {
            @Override
            public void onNoThank(Dialog dialog) {
                PrefUtils.getInstance(MainActivity.this).put("10xx18012018", true);
                finish();
            }

            @Override
            public void onRateFiveStar(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        }.show();
    }

    /**
     * The confirmation is used once either preference is set; until then every back press from the
     * home screen shows the rate dialog.
     */
    void showExitDialogs() {

        boolean acceptExit = PrefUtils.getInstance(this).getBoolean("9xx18012018");
        boolean noThank = PrefUtils.getInstance(this).getBoolean("10xx18012018");
        if (acceptExit || noThank) {
            showExitConfirm();
        } else {
            showRateDialog();
        }
    }


    /**
     * Logs an analytics event carrying the locked package name; analytics is created in onCreate,
     * so these methods must not run before it.
     */
    public void logFirstLockEvent(String packageName) {
        Bundle params = new Bundle();
        params.putString("package", packageName);
        analytics.logEvent("first_lock_sucess", params);

    }

    public void logScheduleActive() {
        Bundle params = new Bundle();
        analytics.logEvent("schedule_active", params);
    }

    public void logUseScheduleFunction() {
        Bundle params = new Bundle();
        analytics.logEvent("use_schedule_function", params);
    }


    /**
     * Keeps the last relock dialog built by showRelockScreenOffDialog.
     */
    AlertDialog lockTypeDialog;

    /**
     * Maps the stored lock type to a list index: 6668, also the default, is 0, 6888 is 1 and 6688
     * is 2; an unknown stored value leaves lockTypeSelection unchanged. Tapping an item only
     * updates lockTypeSelection; OK logs it and saves the matching value. Example: stored 6888
     * preselects item 1, picking item 2 then OK saves 6688.
     */
    void showRelockScreenOffDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(com.aw.applock.fingerprint.app.locker.R.string.nav_relock_screen_off));
        String[] items = context.getResources().getStringArray(com.aw.applock.fingerprint.app.locker.R.array.lock_type_array);
        int lockType = PrefUtils.getInstance(MainActivity.this).getInt("34xx18012018", 6668);
        switch (lockType) {
            case 6668:
                lockTypeSelection = 0;
                break;

            case 6888:
                lockTypeSelection = 1;
                break;

            case 6688:
                lockTypeSelection = 2;
                break;
        }
        builder.setSingleChoiceItems(items, lockTypeSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockTypeSelection = which;
            }
        });
        builder.setPositiveButton(context.getString(com.aw.applock.fingerprint.app.locker.R.string.upper_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logLockTypeCount(lockTypeSelection);
                switch (lockTypeSelection) {
                    case 0:
                        saveLockType(context, 6668);
                        break;

                    case 1:
                        saveLockType(context, 6888);
                        break;

                    case 2:
                        saveLockType(context, 6688);
                        break;
                }
            }
        });
        builder.setNegativeButton(context.getString(com.aw.applock.fingerprint.app.locker.R.string.cancel), null);
        builder.setIcon(com.aw.applock.fingerprint.app.locker.R.drawable.icon_n_relock_screen_off);
        lockTypeDialog = builder.create();
        lockTypeDialog.show();
    }

    /**
     * Shared between the list listener and the OK handler of the relock dialog.
     */
    int lockTypeSelection = 0;

    /**
     * Turns the dialog index into the analytics label; an index outside 0 to 2 is logged as an
     * empty string.
     */
    public void logLockTypeCount(int lockType) {
        Bundle params = new Bundle();
        String type = "";
        switch (lockType) {
            case 0:
                type = "Off";
                break;

            case 1:
                type = "One app";
                break;

            case 2:
                type = "All apps";
                break;
        }
        params.putString("lock_type", type);
        analytics.logEvent("count_one_time_password", params);

    }

    /**
     * Stores the chosen type, then sets the relock preference and drawer flag off for 6668 and on
     * for any other value.
     */
    void saveLockType(Context context, int lockType) {
        PrefUtils.getInstance(context).put("34xx18012018", lockType);

        if (lockType == 6668) {
            PrefUtils.getInstance(this).put("30xx18012018", false);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setRelockScreenOffFlag(false);
            }
        } else {
            PrefUtils.getInstance(this).put("30xx18012018", true);
            if (navigationFragment != null) {
                navigationFragment.getMenuAdapter().setRelockScreenOffFlag(true);
            }
        }
    }

    /**
     * Request code for the device admin screen, matched in onActivityResult.
     */
    final int adminRequestCode = 136;

    /**
     * Enabling opens the system screen that asks the user to add this app as device admin, with an
     * explanation text; the result arrives under adminRequestCode and adminRequested makes the
     * following resume skip the lock check. Disabling removes the admin at once. Any exception is
     * logged.
     */
    void setDeviceAdminEnabled(boolean enable) {
        ComponentName deviceAdmin = null;
        try {
            deviceAdmin = new ComponentName(this,
                    AdminPermissionReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            if (enable) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(com.aw.applock.fingerprint.app.locker.R.string.txt_note_prevent_uninstall));
                startActivityForResult(intent, adminRequestCode);
                adminRequested = true;
            } else {
                dpm.removeActiveAdmin(deviceAdmin);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


    }

    /**
     * Explains the admin feature; only the positive button continues to
     * setDeviceAdminEnabled(true), cancel does nothing.
     */
    void showAdminPrompt(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(com.aw.applock.fingerprint.app.locker.R.string.txt_admin_app_title));
        builder.setMessage(getString(com.aw.applock.fingerprint.app.locker.R.string.txt_admin_app_desc));
        builder.setPositiveButton(context.getString(com.aw.applock.fingerprint.app.locker.R.string.txt_go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDeviceAdminEnabled(true);
            }
        });
        builder.setNegativeButton(context.getString(com.aw.applock.fingerprint.app.locker.R.string.cancel), null);
        builder.setIcon(com.aw.applock.fingerprint.app.locker.R.drawable.ic_launcher);
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Preselects the stored threshold index, default 0. Picking any item stores it, switches the
     * selfie feature on, updates the drawer and closes the dialog; as the dialog is not
     * cancelable, back and outside taps do not close it.
     */
    void showIntruderDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(com.aw.applock.fingerprint.app.locker.R.string.txt_title_wrong_password_intruder));
        String[] items = context.getResources().getStringArray(com.aw.applock.fingerprint.app.locker.R.array.wrong_time_intruder);
        int selected = PrefUtils.getInstance(context).getInt("40xx18012018", 0);
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefUtils.getInstance(context).put("40xx18012018", which);
                PrefUtils.getInstance(context).put("37xx18012018", true);
                if (navigationFragment != null) {
                    navigationFragment.getMenuAdapter().setSelfieFlag(true);
                }
                dialog.dismiss();
            }
        });
        builder.setIcon(com.aw.applock.fingerprint.app.locker.R.drawable.icon_n_selfie);
        AlertDialog d = builder.create();
        d.setCancelable(false);
        d.show();
    }

    /**
     * Removes the drawer entry when the drawer and its adapter exist; skipped otherwise.
     */
    public void removeSelfieManagerItem() {
        if (navigationFragment != null && navigationFragment.getMenuAdapter() != null) {
            navigationFragment.getMenuAdapter().removeSelfieManagerItem();
        }
    }


    /**
     * Implementation of {@link BroadcastReceiver} to update the drawer with the current
     * running state of the service.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        /**
         * Whatever action arrives, the state is read again from AppLockService rather than taken
         * from the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainACtivity", "Received broadcast (action=" + intent.getAction());
            refreshServiceState();
        }
    }

    /**
     * Receives a local broadcast and adds the selfie manager entry to the drawer; registered in
     * onCreate, so it also works while the activity is paused.
     */
    private BroadcastReceiver intruderReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (navigationFragment != null && navigationFragment.getMenuAdapter() != null) {
                        navigationFragment.getMenuAdapter().addSelfieManagerItem();
                    }
                }
            };

    /**
     * Uses the in-process LocalBroadcastManager, so only broadcasts sent from inside the app with
     * this action are received.
     */
    void registerIntruderReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                intruderReceiver, new IntentFilter("com.app.locker.intruder.manager"));
    }

    void unregisterIntruderReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intruderReceiver);
    }
}
