/*
 * Loads the app list and, when done, puts a SearchResultAdapter into the owning
 * SearchAppFragment's list with every group expanded.
 */
package org.aw.locker.ui.fragments;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;

class AppSearchTask extends VaultBaseFragment.AppListLoadTask {
    final SearchAppFragment fragment;

    AppSearchTask(SearchAppFragment fragment, String groupName) {
        // AppListLoadTask is an inner class of VaultBaseFragment, so fragment.super binds this
        // task to the given fragment.
        fragment.super(groupName);
        this.fragment = fragment;
    }

    @Override
    public void onAppsLoaded(HashMap<String, List<AppItem>> appItems, List<String> groupNames) {
        fragment.appAdapter = new SearchResultAdapter(this, fragment.getActivity(), appItems, groupNames);
        fragment.appList.setAdapter(fragment.appAdapter);
        for (int i = 0; i < fragment.appAdapter.getGroupCount(); i++) {
            fragment.appList.expandGroup(i);
        }
    }


}
