/*
 * Plain holder for one drawer row's title, icon and matching id.
 */
package org.aw.locker.ui;

public class NavigationItem {

    public int titleRes;
    public int id;
    public int iconRes;
}
