/*
 * Runs a two-step editor for a timed lock group. In step one the user enters a name, start and end
 * times and weekdays; saveGroup validates them, copies them into group and calls showAppList.
 * showAppList swaps in step two and starts GroupAppsLoader, whose callback installs groupAdapter.
 * Taps on step-two items pass through requestPermissionAndToggle, and search results stage locks
 * in the same groupAdapter. finishGroup saves the locks, writes group as JSON, reloads
 * AppLockService and pops the back stack. The permissionRequested flag lets onResume re-run
 * saveGroup after the user returns from permission settings.
 */
package org.aw.locker.ui.fragments.group;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.ui.fragments.VaultBaseFragment;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

/**
 * This screen include steps:
 * 1st.
 * - Enter the group name, start and end time and days of week
 * <p>
 * 2nd.
 * - Select apps to be locked, also through search
 */
public class SetupGroupFragment extends VaultBaseFragment implements View.OnClickListener {

    /**
     * Taken from the "groupOBJ" argument or created empty; saveGroup fills it and finishGroup
     * serializes it.
     */
    Group group;

    private ImageView progressImage;
    private RelativeLayout setupLayout;

    private EditText groupNameEdit;

    /**
     * Tells the shared time-picker callback which field to fill: true for the start time, false
     * for the end time. onClick sets it just before showTimePicker.
     */
    boolean startTimeSelected = false;
    private RelativeLayout timeLayout;
    private TextView startTimeText, endTimeText;
    private TextView mondayButton, tuesdayButton, wednesdayButton,
            thursdayButton, fridayButton, saturdayButton, sundayButton;


    ExpandableListView appList;

    /**
     * Stays null until GroupAppsLoader finishes, and finishGroup does nothing while it is null.
     */
    ExpandableAppAdapter groupAdapter;

    private InputMethodManager inputMethodManager;
    ExpandableListView searchAppList;

    /**
     * Set by SearchAppsLoader; filterSearch ignores text typed before it exists.
     */
    ExpandableAppAdapter searchAdapter;
    private LinearLayout searchLayout;
    private View rootView;
    private EditText searchEdit;

    private SharedPreferences.Editor prefsEditor;

    Bundle arguments;
    /** The name the edited group was stored under; null for a new group. */
    String editedName;
    /**
     * Recreated by each showTimePicker call; its callback sets only the hour and minute.
     */
    Calendar calendar;

    /**
     * Index 0 is Monday through index 6 for Sunday, matching the button order in bindViews and
     * onClick.
     */
    boolean[] selectedDays = new boolean[7];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();
        // Arguments are absent when the fragment is created for a new group, which leaves group
        // null until the check below.
        if (arguments != null) {
            group = (Group) arguments.getSerializable("groupOBJ");
        }

        // Saved entries are keyed by group name, so finishGroup drops the entry of a renamed group.
        prefsEditor = PrefUtils.getPreferences(getActivity(), "com.aw.locker.list.group").edit();

        if (group == null) {
            group = new Group();
        }
        // Captured before any edit, so finishGroup can compare it with the final name to detect a
        // rename.
        editedName = group.getName();

        selectedDays = group.getActiveDays();

        // A group saved without days falls back to seven unselected days.
        if (selectedDays == null) {
            selectedDays = new boolean[7];
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.setup_lock_group_fragment, container, false);
        // bindViews reads group, which onCreate has already set because onCreate runs before
        // onCreateView.
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View parent) {
        setupLayout = parent.findViewById(R.id.parentSetupGroup);
        searchLayout = parent.findViewById(R.id.parentSearchGroup);

        timeLayout = parent.findViewById(R.id.timeGroup);
        appList = parent.findViewById(R.id.appList);

        progressImage = parent.findViewById(R.id.stepGroupOneProgress);

        groupNameEdit = parent.findViewById(R.id.edtGroupName);
        groupNameEdit.setText(group.getName());

        startTimeText = parent.findViewById(R.id.txtStartTime);
        startTimeText.setOnClickListener(this);
        endTimeText = parent.findViewById(R.id.txtEndTime);
        endTimeText.setOnClickListener(this);

        parent.findViewById(R.id.btnSetupContinue).setOnClickListener(this);

        mondayButton = parent.findViewById(R.id.btnMonday);
        mondayButton.setOnClickListener(this);
        // Passing true only paints the button to match the day loaded in onCreate, without
        // flipping it.
        toggleDay(mondayButton, 0, true);

        tuesdayButton = parent.findViewById(R.id.btnTuesday);
        tuesdayButton.setOnClickListener(this);
        toggleDay(tuesdayButton, 1, true);

        wednesdayButton = parent.findViewById(R.id.btnWednesday);
        wednesdayButton.setOnClickListener(this);
        toggleDay(wednesdayButton, 2, true);

        thursdayButton = parent.findViewById(R.id.btnThursday);
        thursdayButton.setOnClickListener(this);
        toggleDay(thursdayButton, 3, true);

        fridayButton = parent.findViewById(R.id.btnFriday);
        fridayButton.setOnClickListener(this);
        toggleDay(fridayButton, 4, true);

        saturdayButton = parent.findViewById(R.id.btnSaturday);
        saturdayButton.setOnClickListener(this);
        toggleDay(saturdayButton, 5, true);

        sundayButton = parent.findViewById(R.id.btnSunday);
        sundayButton.setOnClickListener(this);
        toggleDay(sundayButton, 6, true);

        // Stored times are upper-cased only when non-empty; a null or empty value is passed to
        // setText unchanged.
        startTimeText.setText((group.getStartTime() != null && group.getStartTime().length() > 0) ? group.getStartTime().toUpperCase() : group.getStartTime());
        endTimeText.setText((group.getEndTime() != null && group.getEndTime().length() > 0) ? group.getEndTime().toUpperCase() : group.getEndTime());
    }

    /**
     * Set only by a successful saveGroup; initSearch and SearchAppsLoader read it, so it is null
     * if search starts before step one completes.
     */
    String groupName;

    void showAppList(boolean isShown, String groupName) {
        if (isShown) {
            timeLayout.setVisibility(View.GONE);
            appList.setVisibility(View.VISIBLE);

            progressImage.setImageResource(R.drawable.icon_setup_done);

            // The same name serves as the loader's group name and the adapter's prefsName. Loading
            // is asynchronous, so groupAdapter appears only in onAppsLoaded.
            new GroupAppsLoader(this, groupName, groupName).execute((Void[]) null);
        } else {
            // Going back restores the step-one icon and the time inputs without clearing what was
            // entered.
            progressImage.setImageResource(R.drawable.icon_setup_one);
            timeLayout.setVisibility(View.VISIBLE);
            appList.setVisibility(View.GONE);
        }
    }

    void toggleAppItem(View view, int groupPosition, int childPosition) {
        // Positions are resolved against groupAdapter, so this overload serves only the step-two
        // list.
        toggleAppItem(view, (AppItem) groupAdapter.getChild(groupPosition, childPosition));
    }

    /** The search list passes its own item, which is staged in groupAdapter like a step-two tap. */
    void toggleAppItem(View view, AppItem appItem) {
        // Items that are not lockable are ignored: neither the lock state nor the icon changes.
        if (appItem.isLockable()) {
            groupAdapter.toggleLock(appItem);
            ImageView lockImg = view.findViewById(R.id.applist_item_image);
            // Read after toggleLock, so the icon shows the state it left.
            lockImg.setImageResource(appItem.locked ? R.drawable.icon_n_small_lock : R.drawable.icon_n_small_unlock);
        }
    }

    final void requestPermissionAndToggle(final View view, final int groupPosition, final int childPosition) {
        // The overlay permission is checked first; then, on Lollipop and later, usage-stats
        // access. Only with both does the tap reach toggleAppItem. Any exception is logged to
        // Crashlytics and the tap is dropped.
        try {
            if (!DeviceUtils.canDrawOverlays(getActivity())) {
                new PermissionDialog(getActivity(), false) {
                    @Override
                    public void onTurnOn(Dialog dialog, boolean okay) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:com.aw.applock.fingerprint.app.locker"));
                        // Marks the trip to settings so that onResume re-runs saveGroup; the tap
                        // itself is not replayed.
                        permissionRequested = true;
                        // Started from the activity, so result code 6789 is delivered to the
                        // activity rather than to this fragment.
                        SetupGroupFragment.this.getActivity().startActivityForResult(intent, 6789);
                    }
                }.show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Any mode other than MODE_ALLOWED, such as MODE_DEFAULT or MODE_IGNORED,
                    // counts as missing access.
                    if (((AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), getActivity().getPackageName()) != AppOpsManager.MODE_ALLOWED) {

                        new PermissionDialog(getActivity(), true) {
                            @Override
                            public void onTurnOn(Dialog dialog, boolean okay) {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                permissionRequested = true;
                                SetupGroupFragment.this.startActivity(intent);

                                // The overlay guide is shown right after the settings screen is
                                // launched.
                                SetupGroupFragment.this.getBaseActivity().showOverlayGuide();
                            }
                        }.show();
                    } else {
                        toggleAppItem(view, groupPosition, childPosition);
                    }
                } else {
                    // Below Lollipop the usage-access check is skipped, since that app-op is not
                    // available there.
                    toggleAppItem(view, groupPosition, childPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    void saveGroup() {
        // Checks run in order: a non-empty name, then both times, then a start strictly below the
        // end as DeviceUtils.parseTimeToMinutes measures them. Equal times are rejected. Each
        // failure shows its own toast and stays on step one.
        String groupName = groupNameEdit.getText().toString();
        String startTime = startTimeText.getText().toString();
        String endTime = endTimeText.getText().toString();

        if (groupName.length() <= 0) {
            showToast(getString(R.string.txt_invalid_groupname));
        } else {
            if (startTime.length() <= 0 || endTime.length() <= 0) {
                showToast(getString(R.string.txt_input_time));
            } else {
                if (DeviceUtils.parseTimeToMinutes(startTime) >= DeviceUtils.parseTimeToMinutes(endTime)) {
                    showToast(getString(R.string.txt_invalid_time));
                } else {
                    // Saved only after validation, for use by search mode.
                    this.groupName = groupName;

                    group.setName(groupName);
                    group.setStartTime(startTime);
                    group.setEndTime(endTime);
                    // Every successful save enables the group again, including an edited group.
                    group.setEnabled(true);
                    group.setActiveDays(selectedDays);

                    showAppList(true, groupName);

                    // Only a GroupParentFragment host is switched to accept mode; any other host
                    // is left alone.
                    if (getParentCallback() != null) {
                        getParentCallback().setAcceptMode(true);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Day buttons flip their day, the time fields choose a target before opening the picker,
        // and continue runs validation.
        switch (v.getId()) {
            case R.id.btnSunday:
                toggleDay(sundayButton, 6, false);
                break;
            case R.id.btnMonday:
                toggleDay(mondayButton, 0, false);
                break;
            case R.id.btnTuesday:
                toggleDay(tuesdayButton, 1, false);
                break;
            case R.id.btnWednesday:
                toggleDay(wednesdayButton, 2, false);
                break;
            case R.id.btnThursday:
                toggleDay(thursdayButton, 3, false);
                break;
            case R.id.btnFriday:
                toggleDay(fridayButton, 4, false);
                break;
            case R.id.btnSaturday:
                toggleDay(saturdayButton, 5, false);
                break;
            case R.id.txtStartTime:
                startTimeSelected = true;
                showTimePicker();
                break;
            case R.id.txtEndTime:
                startTimeSelected = false;
                showTimePicker();
                break;
            case R.id.btnSetupContinue:
                saveGroup();
                break;
        }
    }

    /**
     * Clicks pass redrawOnly false to flip the day; setup passes true to only redraw. Resource 0
     * clears the background.
     */
    void toggleDay(TextView btn, int dayIndex, boolean redrawOnly) {
        if (!redrawOnly) {
            selectedDays[dayIndex] = !selectedDays[dayIndex];
        }

        if (selectedDays[dayIndex]) {
            btn.setBackgroundResource(R.drawable.icon_n_dayofweek);
        } else {
            btn.setBackgroundResource(0);
        }
    }

    public void finishGroup() {
        if (groupAdapter != null) {
            // saveLocks runs first, and the count it returns picks the toast. For example,
            // renaming "Work" to "Office" also wipes the preference file "com.aw.locker.Work";
            // keeping the same name skips both removals.
            int total = groupAdapter.saveLocks();
            if (editedName != null && !editedName.equals(group.name)) {
                prefsEditor.remove(editedName);
                // commit writes synchronously, so the old file is cleared before the new entry is
                // saved.
                PrefUtils.getPreferences(getActivity(), "com.aw.locker." + editedName).edit().clear().commit();
            }
            prefsEditor.putString(group.name, new Gson().toJson(group));
            // Saves the editor's pending removal and the new JSON entry together.
            PrefUtils.save(prefsEditor);
            // Makes the lock service pick up the changed schedule.
            AppLockService.reload(getActivity());
            if (total <= 0) {
                showToast(getString(R.string.txt_no_app_seleted));

            } else {
                showToast(getString(R.string.txt_app_locked));
            }

            // Logged only when the host is the main activity.
            if (getMainActivity() != null) {
                getMainActivity().logScheduleActive();
            }

            closeFragment();
        }
    }

    public void showTimePicker() {
        // The picker opens at the current time, not at the time already shown, and in 12-hour
        // mode.
        Calendar now = Calendar.getInstance();

        // A fresh instance keeps today's date, and the callback overwrites only the hour and
        // minute.
        calendar = Calendar.getInstance();

        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // For example, 14:05 formats to "02:05 pm" and is upper-cased to "02:05 PM". The
                // am/pm text follows the default locale, and saveGroup later parses this text.
                String time = new SimpleDateFormat("hh:mm aaa").format(calendar.getTime());
                if (startTimeSelected) {
                    startTimeText.setText((time != null && time.length() > 0) ? time.toUpperCase() : time);
                } else {
                    endTimeText.setText((time != null && time.length() > 0) ? time.toUpperCase() : time);
                }
            }
        }, hour, minute, false);
        timePicker.show();
    }

    @Override
    public void onBackPress() {
        // From step one, back leaves the screen. From step two, it returns to step one and hides
        // the parent's create button, while the values copied into group remain.
        if (timeLayout.getVisibility() == View.VISIBLE) {
            closeFragment();
        } else {
            showAppList(false, null);
            if (getParentCallback() != null) {
                getParentCallback().hideCreateButton();
            }
        }
    }

    void closeFragment() {
        FragmentManager fragManager = getFragmentManager();
        // With an empty back stack nothing is popped and the fragment stays.
        if (fragManager.getBackStackEntryCount() > 0) {
            fragManager.popBackStack();
        }
    }

    GroupParentFragment getParentCallback() {
        Fragment parentFragment = getParentFragment();
        // Returns null when the fragment is not nested in a GroupParentFragment, so every caller
        // checks for null first.
        if (parentFragment != null && parentFragment instanceof GroupParentFragment) {
            return (GroupParentFragment) parentFragment;
        }
        return null;
    }

    /**
     * Set by onPause and cleared by the next onResume.
     */
    boolean wasPaused = false;
    /** Set when a permission dialog sends the user to the settings from step two. */
    boolean permissionRequested = false;

    /**
     * Together with onResume, coming back from the permission settings re-runs saveGroup, which
     * reloads the app list. Any other pause, such as the screen going off, changes nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            if (permissionRequested) {
                // Cleared first, so a single permission trip replays saveGroup once.
                permissionRequested = false;
                saveGroup();
            }
        }
    }

    /* search mode
    -----------------------------------*/
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            onBeforeSearchText(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterSearch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Each switch into search runs initSearch again, which binds the views and starts a new
     * SearchAppsLoader.
     */
    public void setSearchMode(boolean isSearch) {
        if (isSearch) {
            initSearch(rootView);
        }

        // The search and setup layouts are always shown one at a time.
        searchLayout.setVisibility(isSearch ? View.VISIBLE : View.GONE);
        setupLayout.setVisibility(!isSearch ? View.VISIBLE : View.GONE);
    }

    private void initSearch(View parent) {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        parent.findViewById(R.id.btnCloseSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
            }
        });

        searchAppList = parent.findViewById(R.id.lvSearchAppList);

        showToast(groupName);
        // Uses the name from the last successful saveGroup.
        new SearchAppsLoader(this, groupName).execute((Void[]) null);

        searchEdit = parent.findViewById(R.id.edtSearch);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    void toggleKeyboard(boolean isShown) {
        if (isShown) {
            // Focus is requested first, so the keyboard opens for the search field.
            searchEdit.requestFocus();
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses the window token of the activity's current focused view, not of
            // searchEdit.
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void onBeforeSearchText(String searchText) {
        // For example, deleting "a" to leave "" first clears the filter here, and then
        // onTextChanged filters with "". Typing "ab" after "a" also clears the filter first, then
        // applies "ab".
        if (searchText != null && searchText.length() <= 1) { // clear the filter while the query is at most one character
            filterSearch("");
        }
    }

    private void filterSearch(String query) {
        // Typing before the search loader finishes has no effect on the list.
        if (searchAdapter != null) {
            searchAdapter.filter(query);
        }
    }

}
