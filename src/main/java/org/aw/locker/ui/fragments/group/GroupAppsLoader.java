/*
 * Loads the app list for step two of group setup in the background. When loading ends, it builds a
 * GroupAppListAdapter, installs it on the fragment's appList and expands every group so all apps
 * show at once.
 */
package org.aw.locker.ui.fragments.group;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.fragments.VaultBaseFragment;

class GroupAppsLoader extends VaultBaseFragment.AppListLoadTask {

    final SetupGroupFragment fragment;

    final String prefsName;

    GroupAppsLoader(SetupGroupFragment fragment, String groupName, String prefsName) {
        // AppListLoadTask is an inner class of VaultBaseFragment, so the fragment is named as its
        // enclosing instance.
        fragment.super(groupName);
        this.fragment = fragment;
        this.prefsName = prefsName;
    }

    @Override
    public void onAppsLoaded(HashMap<String, List<AppItem>> appsList, List<String> order) {
        // prefsName, not the task's own group name, is what the adapter receives as its group
        // name.
        fragment.groupAdapter = new GroupAppListAdapter(this, fragment.getActivity(), prefsName, appsList, order);
        fragment.appList.setAdapter(fragment.groupAdapter);

        for (int i = 0; i < fragment.groupAdapter.getGroupCount(); i++) {
            fragment.appList.expandGroup(i);
        }
    }
}
