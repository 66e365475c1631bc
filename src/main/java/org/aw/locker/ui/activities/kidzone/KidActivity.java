/*
 * Runs the kid zone screen in three modes kept in `mode`: the saved zone list, picking apps for a
 * zone, and a started zone. The action button, the back key and taps on the list move between
 * them. Adding a zone asks for a name, loads the apps and shows them as a grid whose selection is
 * saved under that name. Starting a zone needs a stored PIN, then shows only the zone's apps as
 * launch tiles. While a zone is started, Home and recent-apps pull the screen back, and back or
 * exit asks the PIN before MainActivity opens.
 */
package org.aw.locker.ui.activities.kidzone;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aw.locker.lock.LockService;
import org.aw.locker.model.AppItem;
import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.dialog.NameInputDialog;
import org.aw.locker.util.PrefUtils;

/**
 * Kid zone (settings id 16): lists the saved zones, adds one (a name, then its apps picked in the
 * grid) or removes one, and starts one. A started zone shows only its apps; Home and recent-apps
 * bring it back, and leaving it asks the app's PIN.
 */
public class KidActivity extends BaseKidActivity implements HomeKeyListener {

    /**
     * The three screens; every screen change sets `mode` first, because the button, back key and
     * Home handling all branch on it.
     */
    static final int MODE_ZONES = 0;
    static final int MODE_PICK = 1;
    static final int MODE_KID = 2;

    /**
     * Starts on the zone list; onCreate calls showZones, which sets the same value again.
     */
    int mode = MODE_ZONES;
    /**
     * Set by the name dialog before picking and by startZone once a zone is shown;
     * onSaveInstanceState keeps it only while a zone is started.
     */
    String zoneName;
    /**
     * Refilled from the stored list when picking begins and replaced by the adapter's selection on
     * each change, so saveList writes what the grid shows.
     */
    List<String> pickedPackages = new ArrayList<>();

    private TextView txtTitle;
    private ListView lvZones;
    private GridView gvApps;
    private Button btnAction;
    /**
     * Registered in onCreate and unregistered in onDestroy, so Home and recent-apps reach
     * onHomeKey for the activity's whole life.
     */
    private HomeKeyWatcher homeKeyWatcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kid_activity_layout);
        txtTitle = findViewById(R.id.txtKidTitle);
        lvZones = findViewById(R.id.lvKidZones);
        gvApps = findViewById(R.id.gvKidApps);
        btnAction = findViewById(R.id.btnKidAction);
        // One button with three jobs chosen by mode: add a zone, save the picked apps, or ask the
        // PIN to leave a started zone.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == MODE_ZONES) {
                    askZoneName();
                } else if (mode == MODE_PICK) {
                    // Saving writes the picked packages under the zone name, then returns to the
                    // list, which rereads the stored zone names.
                    saveList(zoneName, pickedPackages);
                    showZones();
                } else {
                    askPin();
                }
            }
        });
        lvZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startZone((String) parent.getItemAtPosition(position));
            }
        });
        // A long press removes the zone at once; returning true consumes the press so the item
        // click, which would start the zone, does not also fire.
        lvZones.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                removePreference((String) parent.getItemAtPosition(position));
                Toast.makeText(KidActivity.this, R.string.kid_zone_removed, Toast.LENGTH_SHORT).show();
                showZones();
                return true;
            }
        });
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(this);
        homeKeyWatcher.register();
        // The list is built first so the views are filled even when a saved zone is restarted just
        // below.
        showZones();
        // A started zone outlives a rotation or any other recreation, so it still needs the PIN to leave.
        if (savedInstanceState != null && savedInstanceState.getString("kidZone") != null) {
            startZone(savedInstanceState.getString("kidZone"));
        }
    }

    @Override
    protected void onDestroy() {
        homeKeyWatcher.unregister();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null outside a started zone, so recreating after leaving a zone or while picking lands
        // on the list instead.
        outState.putString("kidZone", mode == MODE_KID ? zoneName : null);
    }

    void showZones() {
        mode = MODE_ZONES;
        // Sorts a copy of the stored zone names, so the order shown is alphabetical whatever order
        // the keys come back in.
        List<String> zones = new ArrayList<>(getPreferenceKeys());
        Collections.sort(zones);
        lvZones.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, zones));
        txtTitle.setText(zones.isEmpty() ? getString(R.string.kid_title_zones) : getString(R.string.kid_zones_hint));
        btnAction.setText(R.string.kid_add_zone);
        lvZones.setVisibility(View.VISIBLE);
        gvApps.setVisibility(View.GONE);
    }

    void askZoneName() {
        new NameInputDialog(this) {
            @Override
            public void onProfileConfirmed(NameInputDialog nameInputDialog, boolean confirmed, String name) {
                // A blank name only shows a toast and stops; otherwise it is trimmed, so "  Tom "
                // is stored as "Tom".
                if (name.trim().length() == 0) {
                    Toast.makeText(KidActivity.this, R.string.kid_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                zoneName = name.trim();
                pickApps();
            }

            @Override
            public void onProfileCancelled(NameInputDialog nameInputDialog, boolean confirmed, String name) {
            }
        }.showMessage(getString(R.string.kid_add_zone), getString(R.string.kid_zone_name));
    }

    void pickApps() {
        new AppLoadTask() {
            @Override
            public void onAppsLoaded(List<AppItem> apps) {
                // AppItem sorts by label ignoring case.
                Collections.sort(apps);
                mode = MODE_PICK;
                // Picking starts from the list stored under this name, so adding a name that
                // already exists edits that zone.
                pickedPackages = loadList(zoneName);
                txtTitle.setText(getString(R.string.kid_title_pick, zoneName));
                btnAction.setText(R.string.kid_save_zone);
                showApps(new AppListAdapter(KidActivity.this, apps, pickedPackages) {
                    @Override
                    public void onSelectionChanged(List<String> selectedPackages, AppItem appItem) {
                        // The adapter passes its whole current selection, not just the changed
                        // app, so replacing the list keeps it in step.
                        pickedPackages = selectedPackages;
                    }
                });
            }
        }.execute();
    }

    /** Starts the zone once a PIN is stored to leave it by; until then the user is asked to set one. */
    void startZone(final String name) {
        // Leaving a zone goes through the PIN dialog, so a zone is never started without a stored
        // PIN.
        String pin = new PrefUtils(this).getString(R.string.pref_key_pin);
        if (pin == null || pin.length() == 0) {
            Toast.makeText(this, R.string.kid_set_pin_first, Toast.LENGTH_LONG).show();
            // Without a PIN, LockService is started with lock type 2 and the zone is not started.
            LockService.startWithLockType(this, 2);
            return;
        }
        new AppLoadTask() {
            @Override
            public void onAppsLoaded(List<AppItem> apps) {
                // Keeps the loaded apps whose package is in the stored list; with a list of a, b,
                // c and loaded apps a, c, d, the zone shows a and c.
                List<String> packages = loadList(name);
                List<AppItem> zoneApps = new ArrayList<>();
                for (AppItem app : apps) {
                    if (packages.contains(app.packageName)) {
                        zoneApps.add(app);
                    }
                }
                Collections.sort(zoneApps);
                // Mode and name change only once the apps arrive, so a Home press before then is
                // not redirected.
                mode = MODE_KID;
                zoneName = name;
                txtTitle.setText(name);
                btnAction.setText(R.string.kid_exit_zone);
                // Here a tap reports the app through onSelectionChanged, which launches it instead
                // of recording a selection.
                showApps(new AppListAdapter(KidActivity.this, zoneApps, null, true) {
                    @Override
                    public void onSelectionChanged(List<String> selectedPackages, AppItem appItem) {
                        Intent launch = getPackageManager().getLaunchIntentForPackage(appItem.packageName);
                        // A package with no launch intent is ignored.
                        if (launch != null) {
                            startActivity(launch);
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Switches the view from the zone list to the app grid.
     */
    private void showApps(AppListAdapter adapter) {
        gvApps.setAdapter(adapter);
        gvApps.setVisibility(View.VISIBLE);
        lvZones.setVisibility(View.GONE);
    }

    void askPin() {
        new PinDialog(this) {
            @Override
            public void onPinConfirmed() {
                // Only a confirmed PIN reaches openMain with unlocked set.
                openMain(true);
            }
        }.show();
    }

    @Override
    public void onBackPressed() {
        // Back from a started zone needs the PIN, back while picking drops the unsaved selection,
        // and back from the list leaves with unlocked false.
        if (mode == MODE_KID) {
            askPin();
        } else if (mode == MODE_PICK) {
            showZones();
        } else {
            openMain(false);
        }
    }

    /** Leaves the kid zone for the main screen; only the right PIN, leaving a started zone, unlocks it. */
    private void openMain(boolean unlocked) {
        Intent intent = new Intent(this, MainActivity.class);
        // Tells MainActivity whether the PIN was entered on the way out.
        intent.putExtra("com.aw.app.locker.unlocked", unlocked);
        startActivity(intent);
        // Finishing removes this screen, so back from the main screen does not return to a zone.
        finish();
    }

    /** Brings a started zone back to the front. */
    @Override
    public void onHomeKey() {
        // Outside a started zone, Home is left alone.
        if (mode == MODE_KID) {
            Intent intent = new Intent(this, KidActivity.class);
            // REORDER_TO_FRONT brings the running instance forward instead of stacking a new one
            // with its zone state reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onRecentApps() {
        // Recent-apps gets the same handling as Home.
        onHomeKey();
    }
}
