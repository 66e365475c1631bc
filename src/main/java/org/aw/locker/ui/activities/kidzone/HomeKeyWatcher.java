/*
 * Turns system-dialog-close broadcasts into home-key and recent-apps callbacks. The caller must
 * call setListener before register, because the receiver is only created in setListener; calling
 * register first does nothing. The inner receiver reads the broadcast's reason extra and forwards
 * the two matching values to the listener.
 */
package org.aw.locker.ui.activities.kidzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {
    private Context context;
    private HomeKeyReceiver receiver;
    private HomeKeyListener listener;
    private IntentFilter filter;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        // Only this action is filtered; the receiver tells the causes apart by the reason extra.
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        receiver = new HomeKeyReceiver();
    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /** The owner calls this when it is destroyed, so the receiver no longer holds it. */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String globalActionsValue = "globalactions";
        final String recentAppsValue = "recentapps";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // Broadcasts with no reason, or with a reason other than the home or recent-apps
                // value, are ignored.
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals(homeKeyValue)) {
                            listener.onHomeKey();
                        } else if (reason.equals(recentAppsValue)) {
                            listener.onRecentApps();
                        }
                    }
                }
            }
        }
    }


}
