/*
 * Callbacks that HomeKeyWatcher fires for home-key and recent-apps presses.
 */
package org.aw.locker.ui.activities.kidzone;

public interface HomeKeyListener {
    void onHomeKey();

    void onRecentApps();
}
