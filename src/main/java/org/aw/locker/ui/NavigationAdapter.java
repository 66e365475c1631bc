/*
 * Supplies the navigation drawer's rows. The constructor reads each toggle state from preferences
 * and device-admin status, then builds an ordered list of NavigationItem entries, some of them
 * included only under preference or hardware conditions. getView draws a fresh row per position:
 * it shows a check box bound to a flag for certain ids and a gray, text-only header for ids 26 and
 * 27. The flag setters, which redraw only on a real change, and the add and remove methods change
 * state after construction and call notifyDataSetChanged.
 */
package org.aw.locker.ui;

import android.content.Context;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.aw.locker.lock.AppLockService;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

public class NavigationAdapter extends BaseAdapter {

    /**
     * List order is the on-screen order. getView and indexOfId identify rows by id, but the add
     * and remove methods match them by title resource.
     */
    private final List<NavigationItem> items;
    private final LayoutInflater inflater;

    /**
     * Check-box states shown by getView. Each is seeded in the constructor and changed through its
     * setter.
     */
    private boolean patternFlag = false;
    private boolean relockScreenOffFlag = false;
    private boolean newAppFlag = false;
    private boolean preventUninstallFlag = false;
    private boolean fakeErrorFlag = false;
    private boolean selfieFlag = false;
    private boolean serviceRunningFlag = false;
    private boolean appLockFlag = false;
    private boolean fingerprintFlag = false;
    Context context;

    public NavigationAdapter(Context ctx) {
        // context must be set before buildItems runs, since buildItems reads preferences and the
        // fingerprint service through it.
        this.context=ctx;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        serviceRunningFlag = AppLockService.isRunning(ctx);
        appLockFlag = PrefUtils.getInstance(ctx).getBoolean("4xx18012018");
        fingerprintFlag = PrefUtils.getInstance(ctx).getBoolean("6xx18012018");
        patternFlag = PrefUtils.getInstance(ctx).getBoolean("17xx18012018");
        relockScreenOffFlag = PrefUtils.getInstance(ctx).getBoolean("30xx18012018");
        newAppFlag = PrefUtils.getInstance(ctx).getBoolean("35xx18012018");
        fakeErrorFlag = PrefUtils.getInstance(ctx).getBoolean("36xx18012018");
        selfieFlag = PrefUtils.getInstance(ctx).getBoolean("37xx18012018");
        preventUninstallFlag = DeviceUtils.isAdminActive(ctx);

        // The list is created after the flags are read and is filled at once. buildItems only
        // appends, so calling it again would duplicate every row.
        items = new ArrayList<>();
        buildItems();
    }

    /**
     * A linear scan that returns the position of the first row with this id, or -1. For example,
     * the themes row (28) is always at 1, and an id that was never added gives -1.
     */
    public int indexOfId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every flag setter follows this pattern: the list redraws only when the stored value actually
     * changes, so repeated calls with the same value cost nothing.
     */
    public void setServiceRunningFlag(boolean isServiceRunningFlag) {
        if (this.serviceRunningFlag != isServiceRunningFlag) {
            this.serviceRunningFlag = isServiceRunningFlag;
            notifyDataSetChanged();
        }
    }

    public void setAppLockFlag(boolean isAppLockFlag){
        if(appLockFlag != isAppLockFlag){
            appLockFlag = isAppLockFlag;
            notifyDataSetChanged();
        }
    }

    public void setFingerprintFlag(boolean isFingerprintFlag){
        if(fingerprintFlag != isFingerprintFlag){
            fingerprintFlag = isFingerprintFlag;
            notifyDataSetChanged();
        }
    }

    public void setPatternFlag(boolean isPatternFlag) {
        if (this.patternFlag != isPatternFlag) {
            this.patternFlag = isPatternFlag;
            notifyDataSetChanged();
        }
    }

    public void setRelockScreenOffFlag(boolean isRelockScreenOffFlag) {
        if (this.relockScreenOffFlag != isRelockScreenOffFlag) {
            this.relockScreenOffFlag = isRelockScreenOffFlag;
            notifyDataSetChanged();
        }
    }

    public void setNewAppFlag(boolean isNewAppFlag) {
        if (this.newAppFlag != isNewAppFlag) {
            this.newAppFlag = isNewAppFlag;
            notifyDataSetChanged();
        }
    }

    public void setPreventUninstallFlag(boolean isPreventUninstallFlag) {
        if (this.preventUninstallFlag != isPreventUninstallFlag) {
            this.preventUninstallFlag = isPreventUninstallFlag;
            notifyDataSetChanged();
        }
    }

    public void setFakeErrorFlag(boolean isFakeErrorFlag) {
        if (this.fakeErrorFlag != isFakeErrorFlag) {
            this.fakeErrorFlag = isFakeErrorFlag;
            notifyDataSetChanged();
        }
    }

    public void setSelfieFlag(boolean isSelfieFlag) {
        if (this.selfieFlag != isSelfieFlag) {
            this.selfieFlag = isSelfieFlag;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends one row at the end. Header rows pass 0 as the icon, and getView never reads the icon
     * for ids 26 and 27.
     */
    private void addItem(int iconRes, int titleRes, int id) {
        NavigationItem item = new NavigationItem();
        item.titleRes = titleRes;
        item.id = id;
        item.iconRes = iconRes;
        items.add(item);
    }

    /**
     * Removes the first row titled as the pro entry. The break is required because removing inside
     * a for-each would make the next iteration throw ConcurrentModificationException. A redraw is
     * requested even when nothing matched.
     */
    public void removeAdsItem(){
        if(items != null){
            for (NavigationItem item : items) {
                if (item.titleRes == R.string.nav_pro_ver) {
                    items.remove(item);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same removal pattern as removeAdsItem, here for the selfie-manager row.
     */
    public void removeSelfieManagerItem(){
        if(items != null){
            for (NavigationItem item : items) {
                if (item.titleRes == R.string.nav_intruder_selfie_manager) {
                    items.remove(item);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void addSelfieManagerItem(){
        // Does nothing on an empty list or when the row already exists, so repeated calls never
        // add a duplicate.
        if(items == null || items.size() <=0)return;

        for (NavigationItem item : items) {
            if (item.titleRes == R.string.nav_intruder_selfie_manager) {
                return;
            }
        }

        try{
            NavigationItem item = new NavigationItem();
            // The row is added only under the same two preference conditions buildItems uses. When
            // they are not met the list is unchanged, though a redraw is still requested.
            if(PrefUtils.getInstance(context).getBoolean("37xx18012018") && PrefUtils.getInstance(context).getInt("38xx18012018",0)>0) {
                item.titleRes = R.string.nav_intruder_selfie_manager;
                item.id = 24;
                item.iconRes = R.drawable.icon_n_intruder_manager;

                // Same place as in buildItems: just above the settings header (index 3 with the
                // pro item, 2 without).
                items.add(indexOfId(26),item);
            }
            notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * The order here is the drawer order. The pro row is skipped when its preference is true. The
     * selfie-manager row needs a true preference plus a stored int greater than 0.
     */
    private void buildItems() {
        addItem(R.drawable.icon_n_private_media, R.string.nav_vault, 12);
        addItem(R.drawable.icon_n_theme, R.string.nav_themes, 28);

        if(!PrefUtils.getInstance(context).getBoolean("24xx18012018")){
            addItem(R.drawable.icon_n_pro, R.string.nav_pro_ver, 15);
        }

        if(PrefUtils.getInstance(context).getBoolean("37xx18012018") && PrefUtils.getInstance(context).getInt("38xx18012018",0)>0) {
            addItem(R.drawable.icon_n_intruder_manager, R.string.nav_intruder_selfie_manager, 24);
        }

        // Text-only header with id 26; addSelfieManagerItem inserts above it. It shares its title
        // resource with the entry at id 3.
        addItem(0, R.string.nav_settings, 26);

        addItem(R.drawable.icon_n_locknewapp, R.string.nav_lock_new_app, 18);

        // On Android 6.0 and later, this records in preferences whether fingerprint hardware
        // exists and adds the fingerprint row only when it does; on older versions neither
        // happens. Any exception is logged and skipped, so the remaining rows are still added.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                    PrefUtils.getInstance(context).putBoolean("16xx18012018", true);
                    addItem(R.drawable.icon_n_fingerprint, R.string.nav_fingerprint, 11);
                } else {
                    PrefUtils.getInstance(context).putBoolean("16xx18012018", false);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        addItem(R.drawable.icon_n_auto_lock, R.string.nav_auto_lock, 10);
        addItem(R.drawable.icon_n_app, R.string.nav_apps, 1);
        addItem(R.drawable.icon_n_pass, R.string.nav_change, 2);
        addItem(R.drawable.icon_visible_pattern, R.string.nav_visible_pattern, 13);
        addItem(R.drawable.icon_n_relock_screen_off, R.string.nav_relock_screen_off, 17);
        addItem(R.drawable.icon_n_prevent_uninstall, R.string.nav_prevent_uninstall, 19);
        addItem(R.drawable.icon_n_selfie, R.string.nav_intruder_selfie, 23);
        addItem(R.drawable.icon_n_setting, R.string.nav_settings, 3);
        // Second text-only header, with id 27, styled in getView like id 26.
        addItem(0,R.string.txt_divider_developer,27);
        addItem(R.drawable.ic_action_share, R.string.nav_b_share, 21);
        addItem(R.drawable.ic_action_important, R.string.nav_b_rate, 22);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Every row reports id 0, so a row's own id has to be read through getItem or found with
     * indexOfId.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so a row whose id matches none of the cases below
        // keeps the check box as the layout defines it.
        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.navigation_drawer_list_item, null);

        // Id-to-flag mapping: 0 serviceRunning, 9 appLock, 11 fingerprint, 13 pattern, 17
        // relockScreenOff, 18 newApp, 19 preventUninstall, 20 fakeError, 23 selfie. Other ids leave
        // the check box untouched.
        if (items.get(position).id == 0) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(serviceRunningFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        }  else if (items.get(position).id == 9){
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(appLockFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        }else if (items.get(position).id == 11){
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(fingerprintFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        }else if (items.get(position).id == 13) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(patternFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        } else if (items.get(position).id == 17) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(relockScreenOffFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        } else if (items.get(position).id == 18) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(newAppFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        } else if (items.get(position).id == 19) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(preventUninstallFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        } else if (items.get(position).id == 20) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(fakeErrorFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        } else if (items.get(position).id == 23) {
            CompoundButton flagCheckBox = itemView.findViewById(R.id.navFlag);
            flagCheckBox.setChecked(selfieFlag);
            flagCheckBox.setVisibility(View.VISIBLE);
        }

        TextView title = itemView.findViewById(R.id.navTitle);

        ImageView icon = itemView.findViewById(R.id.navIcon);
        // The header ids 26 and 27 hide the icon and show their title as a string in dark gray.
        // Every other row takes its icon and title from its resource ids.
        if (items.get(position).id == 26) {
            icon.setVisibility(View.GONE);
            title.setText(context.getString(R.string.nav_settings));
            title.setTextColor(Color.DKGRAY);
        }else if (items.get(position).id == 27) {
            icon.setVisibility(View.GONE);
            title.setText(context.getString(R.string.txt_divider_developer));
            title.setTextColor(Color.DKGRAY);
        } else {
            icon.setImageResource(items.get(position).iconRes);
            title.setText(items.get(position).titleRes);
        }

        return itemView;
    }

}
