/*
 * Shows apps grouped under named categories in an expandable list, lets the user filter them by
 * name and toggle each app's lock, and saves those choices to a named preference store. The
 * unfiltered map is kept in allChildren, while groupChildren holds whatever is currently
 * displayed. Every count, child lookup and view build reads groupChildren through groupNames. Lock
 * toggles are only staged in lockStates, and nothing is written until saveLocks commits them and
 * notifies the lock service. Subclasses decide what a tap on an app row does.
 */
package org.aw.locker.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aw.locker.model.AppItem;
import org.aw.locker.lock.AppLockService;
import org.aw.locker.util.DebugLog;
import org.aw.locker.util.PrefUtils;

/**
 * Adapter for expandable app lists
 */
public abstract class ExpandableAppAdapter extends BaseExpandableListAdapter {

  private final LayoutInflater inflater;
  private final PackageManager packageManager;

  /**
   * Set by the constructor to the caller's name with a fixed prefix added; it selects which
   * preference file holds the locked packages.
   */
  String prefsName;//prefName xac dinh noi luu tru danh sach hien
  /**
   * The map currently shown: either allChildren itself or a filtered map built from it, keyed by
   * the same group names.
   */
  private HashMap<String, List<AppItem>> groupChildren;
  /**
   * HashMap.clone is shallow, so its lists and AppItem objects are the caller's own, and lock
   * flags changed through either map land on the same items.
   */
  private HashMap<String, List<AppItem>> allChildren;
  private List<String> groupNames;

  private final SharedPreferences.Editor editor;
  private final Context context;

  /**
   * Changed only through setSelectionMode, which fires the listener just when the value actually
   * flips.
   */
  private boolean selectionMode; //có selected list  hay khong

  private LockStateListener listener;

  /**
   * Staged lock decisions by package name. A later toggle of the same package overwrites the
   * earlier one, and saveLocks does not clear the map.
   */
  Map<String, Boolean> lockStates = new HashMap<String, Boolean>();

  /**
   * Public interface to notify of lock selection state
   */
  public interface LockStateListener {
    /**
     * Passes current selected state
     */
    void onLockChanged(boolean selected);
  }

  /**
   * Instantiates adapter from dataset
   */
  public ExpandableAppAdapter(Context context,
                              String prefsName,
                              HashMap<String, List<AppItem>> children,
                              List<String> groupNames) {
    this.context = context;
    this.prefsName = "com.aw.locker." + prefsName;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.packageManager = context.getPackageManager();
    // One editor is created up front and reused, so writes accumulate on it until applyChanges
    // runs.
    this.editor = PrefUtils.getPreferences(context, this.prefsName).edit();
    groupChildren = children;
    this.groupNames = groupNames;
    // Taken before any filtering, so clearing the filter can restore the full set.
    allChildren = (HashMap<String, List<AppItem>>) groupChildren.clone();
  }

  @Override
  public int getGroupCount() {
    return groupNames.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Relies on every name in groupNames having an entry in groupChildren. filterApps keeps every
    // key, possibly with an empty list, so this still holds after filtering.
    return groupChildren.get(groupNames.get(groupPosition)).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groupNames.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return groupChildren.get(groupNames.get(groupPosition)).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  /**
   * Child ids are unique only within a group, and hasStableIds reports false, so the list does not
   * depend on them across data changes.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    return buildGroupView(groupPosition, convertView, parent, isExpanded);
  }

  @Override
  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    return buildChildView(groupPosition, childPosition, convertView, parent);
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }

  /**
   * A null or empty prefix restores the full map and leaves selection mode. Any other prefix
   * rebuilds groupChildren from allChildren, so successive filters never narrow an already
   * filtered result.
   */
  public void filter(final String prefix) {
    DebugLog.log("AAA: " + prefix);
    if (prefix != null && prefix.length() > 0) {
      groupChildren = filterApps(allChildren, prefix);
    } else {
      groupChildren = allChildren;
      setSelectionMode(false);
    }
    notifyDataSetChanged();
  }

  HashMap<String, List<AppItem>> filterApps(Map<String, List<AppItem>> children, final String prefix) {
    HashMap<String, List<AppItem>> hashMapKept = new HashMap<>();
    for (Map.Entry<String,List<AppItem>> entry : children.entrySet()) {
      List<AppItem> appItems = new ArrayList<>();
      for (AppItem app : entry.getValue()) {
        // Case-insensitive substring match, not a prefix match: with "ma", both "Camera" and
        // "Gmail" are kept.
        if (app.appName.toLowerCase().contains(prefix.toLowerCase())) {
          appItems.add(app);
        }
      }
      // A group with no matches is still added with an empty list, so lookups by group name keep
      // working.
      hashMapKept.put(entry.getKey(), appItems);
    }
    return hashMapKept;
  }

  private View buildGroupView(int groupPosition, View convertView, ViewGroup parent, boolean isExpanded) {
    String groupName = groupNames.get(groupPosition);
    int count = groupChildren.get(groupName).size();
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(R.layout.applist_item_category, parent, false);
    }
    TextView tv = view.findViewById(R.id.listName);
    ImageView imageView = view.findViewById(R.id.imgNavigator);
    // The arrow is set on every bind because convertView may come from a group in the other
    // expanded state.
    imageView.setImageResource(isExpanded?R.drawable.icon_n_down:R.drawable.icon_n_up);
    tv.setText(groupName);

    return view;
  }

  abstract public void onAppClick(View view, int groupPosition, int childPosition);

  private View buildChildView(final int groupPosition, final int childPosition, View convertView, ViewGroup parent) {
    AppItem app = (AppItem) getChild(groupPosition, childPosition);
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(R.layout.applist_item_app, parent, false);
    }
    RelativeLayout root = view.findViewById(R.id.applist_item_app);
    // The listener is rebound on each bind; otherwise a recycled row would still report the
    // positions it was first built for.
    root.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        onAppClick(view, groupPosition, childPosition);
      }
    });

    final ImageView imageView = view.findViewById(R.id.applist_item_image);
    // The icon mirrors the item's in-memory locked flag, which toggleLock flips before anything is
    // saved.
    imageView.setImageResource(app.locked?R.drawable.icon_n_small_lock:R.drawable.icon_n_small_unlock);

    TextView tv = view.findViewById(R.id.listName);
    tv.setText(app.getLabel(packageManager));

    ImageView iv = view.findViewById(R.id.listIcon);
    Drawable icon = app.getIcon(packageManager);
    // When an app has no icon, the icon view is hidden. Otherwise it is shown again (the row may be
    // recycled) with the drawable as the view's background, not its image.
    if (icon == null) {
      iv.setVisibility(View.GONE);
    } else {
      iv.setVisibility(View.VISIBLE);
      setBackground(iv, icon);
    }
    return view;
  }

  private void setSelectionMode(boolean enable) {
    if (selectionMode != enable) {
      selectionMode = enable;
      if (listener != null) {
        listener.onLockChanged(enable);
      }
    }
  }

  /**
   * Items that are not lockable are ignored. Otherwise the flag is flipped and the new value is
   * staged for that package; nothing is persisted until saveLocks.
   */
  public void toggleLock(AppItem app) {
    if (app.isLockable()) {
      app.locked = !app.locked;
      setLocked(app.locked, app.packageName);
    }
  }

  /**
   * Records the same state for every package given; for example, setLocked(false, "a", "b") stages
   * both packages for removal.
   */
  void setLocked(boolean locked, String... packageName) {
    Log.d("","setLocked");
    for (String pack : packageName) {
      if (locked) {
        lockStates.put(pack, true);
      } else {
        lockStates.put(pack, false);
      }
    }
  }

  /**
   * Locked packages are written as true, and unlocked ones are removed from the store rather than
   * stored as false. The edits are then applied and the lock service notified. The returned count
   * is the size of lockStates, meaning every package staged since construction, not only those
   * changed since the last save.
   */
  public int saveLocks() {
    for (Map.Entry<String, Boolean> entry : lockStates.entrySet()) {
      if (entry.getValue()) {
        editor.putBoolean(entry.getKey(), true);
      } else {
        editor.remove(entry.getKey());
      }
    }
    applyChanges();
    return lockStates.size();
  }

  @SuppressLint("NewApi")
  private void setBackground(View iv, Drawable drawable) {
    // setBackground exists only from API 16, so older devices fall back to setBackgroundDrawable;
    // the lint suppression covers the newer call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      iv.setBackgroundDrawable(drawable);
    } else {
      iv.setBackground(drawable);
    }
  }

  /**
   * Pushes everything pending on the shared editor through PrefUtils in one go, then tells
   * AppLockService that lock settings changed.
   */
  void applyChanges(){
    PrefUtils.apply(editor);
    AppLockService.notifyLocksChanged(context);
  }
}
