/*
 * Expandable app list for search results, backed by the locked-apps preference key. A click hides
 * the keyboard and passes the row to the search fragment's onAppClicked, reached through the load
 * task's fragment field.
 */
package org.aw.locker.ui.fragments;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;
import org.aw.locker.util.PrefUtils;

class SearchResultAdapter extends ExpandableAppAdapter{
    final AppSearchTask task;

    SearchResultAdapter(AppSearchTask task, Context context, HashMap<String, List<AppItem>> children, List<String> groupNames) {
        super(context, PrefUtils.LOCKED_APPS, children, groupNames);
        this.task = task;
    }

    @Override
    public void onAppClick(View v, int parentPosition, int childPosition) {
        task.fragment.toggleKeyboard(false);
        task.fragment.onAppClicked(v, parentPosition, childPosition);
    }
}
