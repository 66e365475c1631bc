/*
 * Backs the step-two app list of group setup. It shows the apps that GroupAppsLoader loaded and
 * passes each tap, with its group and child positions, to the fragment that owns that loader.
 */
package org.aw.locker.ui.fragments.group;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;

class GroupAppListAdapter extends ExpandableAppAdapter {

    final GroupAppsLoader loader;

    GroupAppListAdapter(GroupAppsLoader loader, Context context, String groupName, HashMap<String, List<AppItem>> appsList, List<String> order) {
        super(context, groupName, appsList, order);
        this.loader = loader;
    }

    @Override
    public void onAppClick(View view, int groupPosition, int childPosition) {
        // The fragment checks the overlay and usage-access permissions before the item's lock
        // flips.
        loader.fragment.requestPermissionAndToggle(view, groupPosition, childPosition);
    }
}
