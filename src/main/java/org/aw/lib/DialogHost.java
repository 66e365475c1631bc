package org.aw.lib;

import android.app.AlertDialog;

/**
 * Something that shows a dialog on behalf of a caller that holds no window of its own.
 */
public interface DialogHost {
    void showDialog(AlertDialog dialog);
}
