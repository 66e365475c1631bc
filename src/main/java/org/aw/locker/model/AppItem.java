package org.aw.locker.model;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One app in the lock lists: its label, package and group type (1 user-added, 4 system,
 * 8 sensitive), and whether it is locked. Two items are equal when they name the same package.
 */
public class AppItem implements Comparable<AppItem> {

    public String appName;
    public String packageName;
    public int type;
    public boolean locked;

    private final PackageItemInfo info;
    private Drawable icon;

    public AppItem(String appName, ApplicationInfo info, int type) {
        this(appName, (PackageItemInfo) info, type);
    }

    public AppItem(String appName, ActivityInfo info, int type) {
        this(appName, (PackageItemInfo) info, type);
    }

    private AppItem(String appName, PackageItemInfo info, int type) {
        this.appName = appName;
        this.info = info;
        this.packageName = info.packageName;
        this.type = type;
    }

    /** Only items of the three app types stand for an app that can be locked. */
    public boolean isLockable() {
        return packageName != null && (type == 1 || type == 4 || type == 8);
    }

    public Drawable loadIcon(PackageManager pm) {
        return info.loadIcon(pm);
    }

    public CharSequence loadLabel(PackageManager pm) {
        return info.loadLabel(pm);
    }

    /** The icon, loaded once and kept. */
    public Drawable getIcon(PackageManager pm) {
        if (icon == null) {
            icon = loadIcon(pm);
        }
        return icon;
    }

    /** The label given at creation, else the one the package manager has. */
    public CharSequence getLabel(PackageManager pm) {
        return appName != null ? appName : loadLabel(pm);
    }

    @Override
    public int compareTo(AppItem other) {
        return String.valueOf(appName).compareToIgnoreCase(String.valueOf(other.appName));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppItem && String.valueOf(packageName).equals(String.valueOf(((AppItem) o).packageName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(packageName).hashCode();
    }
}
