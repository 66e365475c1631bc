/*
 * Asks for a name through an alert built from create_profile_layout and passes the typed text to
 * abstract callbacks. The builder is fully set up in the constructor, and showMessage creates and
 * shows a dialog from it.
 */
package org.aw.locker.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aw.applock.fingerprint.app.locker.R;

public abstract class NameInputDialog extends AlertDialog {
    Context context;
    private final AlertDialog.Builder builder;
    private final View promptView;

    protected NameInputDialog(Context context) {
        super(context);
        this.context = context;
        // API 21 and above use the Material light alert theme; older releases use the default
        // theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        promptView = getLayoutInflater().inflate(R.layout.create_profile_layout, null);
        builder.setView(promptView);
        //input widget
        final EditText nameEdit = promptView.findViewById(R.id.edtKidZoneName);
        // The positive button shows the platform "no" label and reports a cancel; the negative
        // button shows "yes" and reports a confirm. Both read the field's text at click time, so
        // the name passed on may be empty.
        builder.setTitle("System Message").setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onProfileCancelled(NameInputDialog.this, false, nameEdit.getText().toString());
            }

        }).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onProfileConfirmed(NameInputDialog.this, true, nameEdit.getText().toString());
            }
        }).setIcon(R.drawable.kidzone_icon_human);
    }

    /**
     * Does nothing when the context is not an activity or the activity is finishing, so no window
     * is shown for a closing screen. A null or empty title keeps the builder's previous title,
     * which is "System Message" until changed. Each call builds and shows a new dialog.
     */
    public void showMessage(String title, String message) {
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            // The prompt view is reused, so it leaves the previous dialog first.
            if (promptView.getParent() != null) {
                ((ViewGroup) promptView.getParent()).removeView(promptView);
            }
            if (title != null && title.length() > 0) {
                this.builder.setTitle(title).setMessage(message).show();
            } else {
                this.builder.setMessage(message).show();
            }
        }
    }

    public abstract void onProfileConfirmed(NameInputDialog nameInputDialog, boolean confirmed, String name);

    public abstract void onProfileCancelled(NameInputDialog nameInputDialog, boolean confirmed, String name);
}
