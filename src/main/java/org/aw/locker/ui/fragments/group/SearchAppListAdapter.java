/*
 * Backs the search result list of group setup. A tap hides the keyboard and stages the tapped item
 * through toggleAppItem, without the permission dialogs that the step-two list shows.
 */
package org.aw.locker.ui.fragments.group;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;

class SearchAppListAdapter extends ExpandableAppAdapter {

    final SearchAppsLoader loader;

    SearchAppListAdapter(SearchAppsLoader loader, Context context, String groupName, HashMap<String, List<AppItem>> appsList, List<String> order) {
        super(context, groupName, appsList, order);
        this.loader = loader;
    }

    @Override
    public void onAppClick(View view, int groupPosition, int childPosition) {
        loader.fragment.toggleKeyboard(false);
        // The item itself is passed because positions in this list do not match those in
        // groupAdapter.
        loader.fragment.toggleAppItem(view, (AppItem) getChild(groupPosition, childPosition));
    }
}
