/*
 * Loads apps for search mode in the background. When done, it builds a SearchAppListAdapter,
 * installs it on the fragment's searchAppList and expands every group so filtered results show
 * without extra taps.
 */
package org.aw.locker.ui.fragments.group;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.fragments.VaultBaseFragment;

class SearchAppsLoader extends VaultBaseFragment.AppListLoadTask {

    final SetupGroupFragment fragment;

    SearchAppsLoader(SetupGroupFragment fragment, String groupName) {
        // Names the fragment as the enclosing instance that the inner AppListLoadTask needs.
        fragment.super(groupName);
        this.fragment = fragment;
    }

    @Override
    public void onAppsLoaded(HashMap<String, List<AppItem>> appsList, List<String> order) {
        // Reads the group name that saveGroup stored on the fragment, not the name given to this
        // task.
        fragment.searchAdapter = new SearchAppListAdapter(this, fragment.getActivity(), fragment.groupName, appsList, order);
        fragment.searchAppList.setAdapter(fragment.searchAdapter);

        for (int i = 0; i < fragment.searchAdapter.getGroupCount(); i++) { //expand all
            fragment.searchAppList.expandGroup(i);
        }
    }
}
