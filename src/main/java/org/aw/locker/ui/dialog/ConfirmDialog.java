/*
 * Shows a yes/no alert that reports the choice to a ConfirmCallback. Callers get an instance
 * through create, which also keeps it in lastInstance. showMessage then builds and shows a dialog
 * from the stored builder.
 */
package org.aw.locker.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public class ConfirmDialog extends AlertDialog {
    Context context;
    private final AlertDialog.Builder builder;
    /**
     * Points weakly to the dialog most recently made by create, so it keeps no activity alive.
     */
    public static WeakReference<ConfirmDialog> lastInstance;

    public static ConfirmDialog create(Context context, final ConfirmCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(context, callback);
        lastInstance = new WeakReference<>(dialog);
        return dialog;
    }

    protected ConfirmDialog(Context context, final ConfirmCallback callback) {
        super(context);
        this.context = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        // The positive button shows the "no" label and calls onNo; the negative one shows "yes"
        // and calls onYes. With a null callback, both buttons just close the alert.
        builder.setTitle("System Message").setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onNo(ConfirmDialog.this);
                }
            }

        }).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onYes(ConfirmDialog.this);
                }
            }
        }).setIcon(android.R.drawable.ic_dialog_alert);
    }

    /**
     * Shows nothing unless the context is an activity that is not finishing. A null or empty title
     * leaves the builder's last title in place.
     */
    public void showMessage(String title, String message) {
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            if (title != null && title.length() > 0) {
                this.builder.setTitle(title).setMessage(message).show();
            } else {
                this.builder.setMessage(message).show();
            }
        }
    }

    public interface ConfirmCallback {
        void onYes(ConfirmDialog dlg);

        void onNo(ConfirmDialog dlg);
    }
}
