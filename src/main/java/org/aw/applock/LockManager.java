package org.aw.applock;

import android.app.AlertDialog;

import org.aw.lib.DialogHost;

/**
 * Keeps the one lock dialog its host shows, so that a second one replaces it and stop() closes it
 * when the host leaves the screen.
 */
public class LockManager implements DialogHost {
    private AlertDialog dialog;

    @Override
    public void showDialog(AlertDialog dialog) {
        stop();
        this.dialog = dialog;
        dialog.show();
    }

    /**
     * Forgets a dialog the user has already closed.
     */
    public void reset() {
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
    }

    public void stop() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
