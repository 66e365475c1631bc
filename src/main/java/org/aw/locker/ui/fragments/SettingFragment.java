/*
 * Builds the settings rows from ROWS, each tagged with its id, and shows a check box for each row
 * that has an on/off state. Taps on most rows go to the activity as drawer selections; the
 * start-at-boot row is toggled and stored here. The boxes are refreshed on create, on start, after
 * each tap, and on any preference change while the fragment is started.
 */
package org.aw.locker.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.util.PrefUtils;

/**
 * The settings list shown inside SettingBaseFragment: the main screen's actions that have no
 * drawer row, handed to the activity like drawer taps, and starting at boot, stored here.
 */
public class SettingFragment extends VaultBaseFragment implements View.OnClickListener {

    /**
     * Negative, so it is never passed to the activity as a drawer id; onClick handles it before
     * the listener is called.
     */
    static final int START_BOOT = -1;

    /**
     * Row id (as in the drawer), title, icon.
     */
    private static final int[][] ROWS = {
            {0, R.string.setting_service, R.drawable.icon_n_setting},
            {9, R.string.setting_app_lock, R.drawable.icon_n_app},
            {20, R.string.setting_fake_error, R.drawable.ic_dialog_alert},
            {START_BOOT, R.string.setting_start_boot, R.drawable.icon_n_auto_lock},
            {14, R.string.setting_language, R.drawable.ic_launcher},
            {16, R.string.setting_kid_zone, R.drawable.kidzone_icon_human}};

    /**
     * The row container; refreshFlags walks its children and reads each row's id from its tag.
     */
    private LinearLayout settingList;

    /**
     * The activity stores each flag it changes, also after a dialog; the check boxes follow.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener flagListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    refreshFlags();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingList = (LinearLayout) inflater.inflate(R.layout.setting_fragment_layout, container, false);
        // Each row's tag holds its id, which onClick and refreshFlags read back as an Integer.
        for (int[] row : ROWS) {
            View item = inflater.inflate(R.layout.navigation_drawer_list_item, settingList, false);
            item.setTag(row[0]);
            ((TextView) item.findViewById(R.id.navTitle)).setText(row[1]);
            ((ImageView) item.findViewById(R.id.navIcon)).setImageResource(row[2]);
            item.setOnClickListener(this);
            settingList.addView(item);
        }
        refreshFlags();
        return settingList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is active only between onStart and onStop, so a stopped fragment does not
        // update its hidden views.
        PrefUtils.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(flagListener);
        // Refreshing here picks up changes made while the fragment was stopped and the listener
        // was off.
        refreshFlags();
    }

    @Override
    public void onStop() {
        PrefUtils.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(flagListener);
        super.onStop();
    }

    /**
     * Row 0 reads whether AppLockService is running, not a stored preference; rows 14 and 16, and
     * any id not listed, give false.
     */
    boolean isOn(int id) {
        switch (id) {
            case 0:
                // This state is not a preference, so the listener does not see it change; the
                // refresh after each tap and on start does.
                return AppLockService.isRunning(getActivity());
            case 9:
                return PrefUtils.getInstance(getActivity()).getBoolean("4xx18012018");
            case 20:
                return PrefUtils.getInstance(getActivity()).getBoolean("36xx18012018");
            case START_BOOT:
                return new PrefUtils(getActivity()).getBoolean(R.string.pref_key_start_boot, R.bool.pref_def_start_boot);
        }
        return false;
    }

    void refreshFlags() {
        if (getActivity() == null || settingList == null) {
            return;
        }
        for (int i = 0; i < settingList.getChildCount(); i++) {
            View item = settingList.getChildAt(i);
            int id = (Integer) item.getTag();
            CompoundButton flag = item.findViewById(R.id.navFlag);
            // Rows 14 and 16 open screens and have no on/off state, so their boxes are hidden.
            flag.setVisibility(id == 14 || id == 16 ? View.GONE : View.VISIBLE);
            flag.setChecked(isOn(id));
        }
    }

    @Override
    public void onClick(View v) {
        int id = (Integer) v.getTag();
        if (id == START_BOOT) {
            // Stores the opposite of the current value; with the stored value, or the default,
            // true, it becomes false.
            PrefUtils.getInstance(getActivity()).put(getString(R.string.pref_key_start_boot), !isOn(id));
        } else {
            NavigationFragment.NavigationListener listener = (NavigationFragment.NavigationListener) getActivity();
            // As with drawer taps, the pending screen opens only when the activity reports that
            // the row opens one.
            if (listener.onDrawerItemSelected(id)) {
                listener.openPendingFragment();
            }
        }
        // Refreshed even when no preference changed, so a change to the service's running state
        // also shows.
        refreshFlags();
    }
}
