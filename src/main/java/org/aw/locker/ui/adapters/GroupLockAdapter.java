/*
 * Lists lock groups. Each row shows the group's name, start and end times, an on/off switch and
 * its active weekdays, plus a remove icon that appears only in edit mode. Deleting and toggling
 * are passed to subclasses through onItemDelete and onItemChecked, and deletion also removes the
 * group from the shared list and refreshes. A null list is treated as empty.
 */
package org.aw.locker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.List;

import org.aw.locker.ui.fragments.group.Group;

public abstract class GroupLockAdapter extends BaseAdapter {

  Context context;
  LayoutInflater inflater;
  /**
   * Read only in getView, so callers must call notifyDataSetChanged after setEditMode before rows
   * change.
   */
  boolean editMode = false;

  List<Group> items;

  @Override
  public Object getItem(int position) {
    return getItemAt(position);
  }

  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
  }

  public GroupLockAdapter(Context context, List<Group> items) {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items != null ? items.size() : 0;
  }

  /**
   * Returns null instead of throwing when the list is null or the position is past the end; for
   * example, with size 3, position 3 gives null because 2 >= 3 is false.
   */
  public Group getItemAt(int position) {
    return items != null && items.size() - 1 >= position ? items.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A fresh layout is inflated on every call and convertView is not used, so the tag below is
    // always empty and the holder is built each time.
    View v = inflater.inflate(R.layout.group_lock_item_fragment, parent, false);
    ViewHolder holder = (ViewHolder) v.getTag();
    if (holder == null) {
      holder = new ViewHolder();
      holder.iconMinus = v.findViewById(R.id.iconMinus);
      holder.groupLock = v.findViewById(R.id.groupLock);
      holder.groupName = v.findViewById(R.id.groupName);
      holder.startTime = v.findViewById(R.id.txtStartTime);
      holder.endTime = v.findViewById(R.id.txtEndTime);
      holder.turnSwitch = v.findViewById(R.id.btnTurn);
      holder.mondayView = v.findViewById(R.id.txtMonday);
      holder.tuesdayView = v.findViewById(R.id.txtTuesday);
      holder.wednesdayView = v.findViewById(R.id.txtWednesday);
      holder.thursdayView = v.findViewById(R.id.txtThursday);
      holder.fridayView = v.findViewById(R.id.txtFriday);
      holder.saturdayView = v.findViewById(R.id.txtSaturday);
      holder.sundayView = v.findViewById(R.id.txtSunday);
      v.setTag(holder);
    }

    holder.iconMinus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // The subclass is told first, while the group is still at this position; only then is it
        // removed and the list redrawn. The redraw rebinds every row, so each row's captured
        // position matches the shortened list.
        onItemDelete(items, position);
        items.remove(position);
        notifyDataSetChanged();
      }
    });

    // The stored state is set before the listener, so binding a row reports no change.
    holder.turnSwitch.setOnCheckedChangeListener(null);
    holder.turnSwitch.setChecked(items.get(position).isEnabled());
    holder.turnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean check) {
        onItemChecked(items, position, check);
      }
    });

    if (editMode) {
      holder.iconMinus.setVisibility(View.VISIBLE);
    } else {
      holder.iconMinus.setVisibility(View.GONE);
    }
    Group group = items.get(position);
    holder.groupName.setText(group.getName());
    holder.startTime.setText(group.getStartTime());
    holder.endTime.setText(group.getEndTime());
    // A group with no day data gets seven false entries, stored back on the group, so the indexing
    // below cannot fail.
    if (group.getActiveDays() == null) {
      group.setActiveDays(new boolean[7]);
    }
    // Index 0 is Monday, running through index 6 for Sunday.
    highlightDay(holder.mondayView, group.getActiveDays()[0]);
    highlightDay(holder.tuesdayView, group.getActiveDays()[1]);
    highlightDay(holder.wednesdayView, group.getActiveDays()[2]);
    highlightDay(holder.thursdayView, group.getActiveDays()[3]);
    highlightDay(holder.fridayView, group.getActiveDays()[4]);
    highlightDay(holder.saturdayView, group.getActiveDays()[5]);
    highlightDay(holder.sundayView, group.getActiveDays()[6]);

    return v;
  }

  public abstract void onItemDelete(List<Group> items, int position);

  public abstract void onItemChecked(List<Group> items, int position, boolean check);

  /**
   * Resource id 0 removes any background, leaving that day unmarked.
   */
  void highlightDay(View view, boolean enabled) {
    if (enabled) {
      view.setBackgroundResource(R.drawable.icon_n_dayofweek);
    } else {
      view.setBackgroundResource(0);
    }
  }

  /**
   * Holds the row's child views and is stored as the row's tag.
   */
  static class ViewHolder {

    ImageView iconMinus;
    ImageView groupLock;
    TextView groupName;
    TextView startTime;
    TextView endTime;
    Switch turnSwitch;
    TextView mondayView;
    TextView tuesdayView;
    TextView wednesdayView;
    TextView thursdayView;
    TextView fridayView;
    TextView saturdayView;
    TextView sundayView;
  }
}
