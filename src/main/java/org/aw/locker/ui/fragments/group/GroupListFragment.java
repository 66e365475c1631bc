/*
 * Lists the saved groups and seeds three default groups the first time it is created. Each group
 * is stored as a JSON string keyed by its name in the "com.aw.locker.list.group" preferences. Its
 * apps live in a separate preferences file named "com.aw.locker." plus the group name, with each
 * package mapped to true. Deleting or toggling a row writes the list preferences and then tells
 * AppLockService, so the service's loaded groups follow the stored ones. Tapping a row hands that
 * group to the parent GroupParentFragment, which opens the setup screen.
 */
package org.aw.locker.ui.fragments.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.ui.adapters.GroupLockAdapter;
import org.aw.locker.ui.fragments.VaultBaseFragment;
import org.aw.locker.util.PrefUtils;

public class GroupListFragment extends VaultBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Assigned in onCreateView, so the adapter callbacks that use it only run after the view
     * exists.
     */
    private SharedPreferences prefs;
    Gson gson;
    private GroupLockAdapter adapter;
    /**
     * Rebuilt from every stored entry each time the view is created; getGroupCount reads its size.
     */
    private ArrayList<Group> groups;
    //app default
    final String socialApps[] = new String[]{"com.android.settings", "com.facebook.katana", "com.twitter.android", "com.viber.voip","com.facebook.orca",
            "com.zing.zalo","com.skype.raider","com.instagram.android", "com.whatsapp", "com.tencent.mm"};
    /**
     * Like socialApps, this list and workApps begin with the settings package, so every seeded
     * group includes it.
     */
    final String kidApps[] = new String[]{"com.android.settings", "com.google.android.youtube", "com.android.chrome", "com.android.vending", "com.sec.android.gallery3d","com.google.android.googlequicksearchbox",
            "org.mozilla.firefox","com.opera.browser","com.opera.mini.native","com.sec.android.app.sbrowser"};
    final String workApps[] = new String[]{"com.android.settings", "com.google.android.apps.docs", "com.google.android.gm", "com.microsoft.office.word", "com.microsoft.office.excel","com.microsoft.office.powerpoint",
            "com.microsoft.office.outlook","com.samsung.android.email.provider"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDefaultGroups();
    }

    void createDefaultGroups() {
        // Seeding is skipped once this flag key is true; the flag is written only after all
        // editors are saved, near the end of this method.
        if (PrefUtils.getInstance(getActivity()).getBoolean("11xx18012018")) {
            return;
        }
        // Group JSON is keyed by the localized name from getString, so the stored key depends on
        // the language in use at seed time.
        SharedPreferences.Editor editor = PrefUtils.getPreferences(getActivity(), "com.aw.locker.list.group").edit();
        //social
        Group socialGroup = new Group();
        socialGroup.setName(getString(R.string.txt_group_social));
        socialGroup.setStartTime("10:00 am");
        socialGroup.setEndTime("10:00 pm");
        socialGroup.setEnabled(false);
        // Each default group starts disabled, with the first five of its seven day flags set.
        socialGroup.setActiveDays(new boolean[]{true,true, true, true, true, false, false});
        editor.putString(socialGroup.getName(), new Gson().toJson(socialGroup));
        // The same group name links the JSON entry to this per-group app file, so the two must use
        // matching names.
        SharedPreferences.Editor socialEditor = PrefUtils.getPreferences(getActivity(), "com.aw.locker." + socialGroup.getName()).edit();
        for(String app:socialApps) {
            socialEditor.putBoolean(app,true);
        }
        PrefUtils.save(socialEditor);
        //kid
        Group kidGroup = new Group();
        kidGroup.setName(getString(R.string.txt_group_kid));
        kidGroup.setStartTime("06:00 pm");
        kidGroup.setEndTime("10:00 pm");
        kidGroup.setEnabled(false);
        kidGroup.setActiveDays(new boolean[]{true, true, true, true, true, false, false});
        editor.putString(kidGroup.getName(), new Gson().toJson(kidGroup));
        SharedPreferences.Editor kidEditor = PrefUtils.getPreferences(getActivity(), "com.aw.locker." + kidGroup.getName()).edit();
        for(String app:kidApps) {
            kidEditor.putBoolean(app,true);
        }
        PrefUtils.save(kidEditor);
        //work
        Group workGroup = new Group();
        workGroup.setName(getString(R.string.txt_group_work));
        workGroup.setStartTime("09:00 am");
        workGroup.setEndTime("05:00 pm");
        workGroup.setEnabled(false);
        workGroup.setActiveDays(new boolean[]{true, true, true, true, true, false, false});
        editor.putString(workGroup.getName(), new Gson().toJson(workGroup));
        SharedPreferences.Editor workEditor = PrefUtils.getPreferences(getActivity(), "com.aw.locker." + workGroup.getName()).edit();
        for(String app : workApps) {
            workEditor.putBoolean(app,true);
        }
        PrefUtils.save(workEditor);
        // The list editor is saved after the three app editors, and the seeding flag is set only
        // after that, just before the service reloads.
        PrefUtils.save(editor);
        PrefUtils.getInstance(getActivity()).putBoolean("11xx18012018",true);
        AppLockService.reloadGroups(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_list_fragment, container, false);
        prefs = PrefUtils.getPreferences(getActivity(), "com.aw.locker.list.group");
        gson = new Gson();
        setupListView(view);
        return view;
    }

    private void setupListView(View view) {
        ListView listView = view.findViewById(R.id.lvGroup);
        listView.setOnItemClickListener(this);

        groups = new ArrayList<>();
        // Every entry in this preferences file is cast to String and parsed as a Group; the row
        // order follows the map from getAll, which is not sorted.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            groups.add(gson.fromJson((String) entry.getValue(), Group.class));
        }
        adapter = new GroupLockAdapter(getActivity(), groups) {
            @Override
            public void onItemDelete(List<Group> data, int position) {
                // Removes the JSON entry by name with a synchronous commit and then notifies the
                // service; the group's per-app preferences file is not touched here.
                prefs.edit().remove(data.get(position).name).commit();
                AppLockService.removeGroup(getActivity(),data.get(position));
            }

            @Override
            public void onItemChecked(List<Group> data, int position, boolean isChecked) {
                // Only switching a group on logs the schedule activation, and only when the main
                // activity is attached.
                if (isChecked) {
                    if (getMainActivity() != null) {
                        getMainActivity().logScheduleActive();
                    }
                }
                //save state to pref
                Group group = data.get(position);
                if (group != null) {
                    group.setEnabled(isChecked);
                }
                // Re-serializes the group under its name, overwriting its earlier JSON; commit
                // finishes before the service reloads the groups.
                prefs.edit().putString(group.getName(), gson.toJson(group)).commit();
                AppLockService.reloadGroups(getActivity());
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Returns 0 until onCreateView has built the list.
     */
    public int getGroupCount() {
        if(groups != null) return groups.size();
        return 0;
    }

    public void setEditMode(boolean mode) {
        // Does nothing before the adapter exists, so edit mode set earlier is not applied to the
        // list.
        if (adapter == null) {
            return;
        }
        adapter.setEditMode(mode);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        goBack();
    }

    void goBack() {
        FragmentManager manager = getFragmentManager();
        // Pops only when the manager holding this fragment has a back entry.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment _parent = getParentFragment();
        if (_parent != null && _parent instanceof GroupParentFragment) {
            GroupParentFragment groupParentFragment = (GroupParentFragment) _parent;
            // Returns early when the parent already points at this list. Otherwise, coming back
            // from setup resets the toolbar to list mode: controls shown, create icon restored and
            // edit mode off.
            if (groupParentFragment.currentFragment instanceof GroupListFragment) {
                return;
            }
            groupParentFragment.currentFragment = this;
            groupParentFragment.setControlsVisible(true);
            groupParentFragment.setAcceptMode(false);
            groupParentFragment.setEditMode(false);
        }
    }

    /**
     * Returns null when this list is not hosted inside a GroupParentFragment.
     */
    GroupParentFragment getParentGroupFragment() {
        Fragment _parent = getParentFragment();
        if (_parent != null && _parent instanceof GroupParentFragment) {
            return (GroupParentFragment) _parent;
        }
        return null;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        GroupParentFragment groupParentFragment = getParentGroupFragment();
        if (groupParentFragment != null) {
            // The adapter's item at the tapped position becomes the group to edit in the setup
            // screen.
            groupParentFragment.openGroupSetup(adapter.getItemAt(position));
        }
    }
}
