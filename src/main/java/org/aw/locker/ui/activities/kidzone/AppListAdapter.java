/*
 * Supplies a grid of installed apps to an adapter view and tracks which package names the user has
 * picked. Selection lives in two parallel collections: a map gives quick membership checks while
 * drawing a row, and a list keeps click order and is handed to the subclass. Each row's click
 * listener toggles the checkmark and both collections, then calls the abstract onSelectionChanged
 * so the subclass can react. A read-only adapter draws no selection state and ignores toggles, yet
 * still reports every click.
 */
package org.aw.locker.ui.activities.kidzone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aw.locker.model.AppItem;

public abstract class AppListAdapter extends BaseAdapter {

    /**
     * Keyed by package name. Only presence matters, since the value stored is always true.
     */
    Map<String, Boolean> selectedMap = new HashMap<>();
    List<String> initialSelection;
    Context context;
    List<AppItem> apps;
    private PackageManager packageManager;
    boolean readOnly;

    /**
     * Holds the same package names as selectedMap, in the order they were added. This list object
     * itself is passed to onSelectionChanged, so later clicks keep changing what the subclass
     * holds.
     */
    List<String> selectedList = new ArrayList<>();

    /**
     * Leaves readOnly false. A package repeated in initialSelection appears once in selectedMap
     * but twice in selectedList.
     */
    public AppListAdapter(Context context, List<AppItem> apps, List<String> initialSelection) {
        this.context = context;
        this.apps = apps;
        this.initialSelection = initialSelection;
        //init initial selection
        if (this.initialSelection != null && this.initialSelection.size() > 0) {
            for (String str : initialSelection) {
                selectedMap.put(str, true);
                selectedList.add(str);
            }
        }
        // Fetched once so getView can load labels and icons without looking it up for every row.
        packageManager = this.context.getPackageManager();
    }

    public AppListAdapter(Context context, List<AppItem> apps, List<String> initialSelection, boolean readOnly) {
        this.context = context;
        this.apps = apps;
        this.initialSelection = initialSelection;
        this.readOnly = readOnly;
        //init initial selection
        if (this.initialSelection != null && this.initialSelection.size() > 0) {
            for (String str : initialSelection) {
                selectedMap.put(str, true);
                selectedList.add(str);
            }
        }
        packageManager = this.context.getPackageManager();
    }

    @Override
    public int getCount() {
        // Returning 0 for a null list means getView, which reads apps without a null check, is
        // never called.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return apps != null ? apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row view is inflated on every call and convertView is not reused, so no
        // checkmark or listener from another position carries into this row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // use app grid layout
        final View itemView = inflater.inflate(R.layout.grid_app_item_layout, parent, false);

        // get app item associated with this row
        final AppItem item = apps.get(position);

        // set icon in view
        ImageView icon = itemView.findViewById(R.id.gridItemIcon);
        // The app icon is applied as the view's background, not as its image source.
        setIconBackground(icon, item.loadIcon(packageManager));

        // set checkmark
        final ImageView selectedIcon = itemView.findViewById(R.id.gridItemSelected);
        // In read-only mode the checkmark keeps whatever visibility the layout gives it.
        if (!readOnly && selectedMap != null) {
            if (selectedMap.containsKey(item.packageName)) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.GONE);
            }
        }

        TextView textView = itemView.findViewById(R.id.gridItemLabel);
        textView.setText(item.loadLabel(packageManager));

        RelativeLayout itemLayout = itemView.findViewById(R.id.itemLayout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!readOnly) {
                    // The checkmark's visibility is the toggle state, so it must stay in step with
                    // selectedMap. A selected app is removed from both collections; otherwise its
                    // package is appended to the list and marked in the map.
                    if (selectedIcon.getVisibility() == View.VISIBLE) {
                        selectedIcon.setVisibility(View.GONE);
                        //remove from the selection
                        selectedMap.remove(item.packageName);
                        selectedList.remove(item.packageName);
                    } else {
                        selectedList.add(item.packageName);
                        selectedMap.put(item.packageName, true);
                        selectedIcon.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for read-only rows too, with an unchanged list, so the subclass still
                // learns which app was tapped.
                onSelectionChanged(selectedList, item);
            }
        });

        return itemView;
    }

    /**
     * setBackground exists only from API 16, so older releases fall back to setBackgroundDrawable.
     * The version check is why the NewApi lint warning can be suppressed.
     */
    @SuppressLint("NewApi")
    private void setIconBackground(View icon, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            icon.setBackgroundDrawable(drawable);
        } else {
            icon.setBackground(drawable);
        }
    }

    /**
     * Receives the live selection list and the app that was just tapped.
     */
    public abstract void onSelectionChanged(List<String> selectedPackages, AppItem appItem);

}
