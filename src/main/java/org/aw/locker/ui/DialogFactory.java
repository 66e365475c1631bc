/*
 * Builds the app's AlertDialogs. One is a list that starts LockService with the chosen lock type,
 * and a helper shows it through a DialogHost only when preferences say a lock type is still
 * needed. The other is a share prompt whose editable text goes to the system share chooser. The
 * factory methods return dialogs unshown, so the caller decides when to display them.
 */
package org.aw.locker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.lib.DialogHost;
import org.aw.lib.ShareHelper;
import org.aw.locker.lock.LockService;
import org.aw.locker.util.PrefUtils;

class DialogFactory {

    public static AlertDialog createLockTypeDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.old_main_choose_lock_type);

        builder.setItems(R.array.lock_type_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Maps the picked row to a lock type: row 0 gives 1 and every other row gives 2.
                // For example, tapping the second entry (i = 1) starts LockService with 2.
                int lockType = 2;
                if (i == 0) {
                    lockType = 1;
                }
                LockService.startWithLockType(context, lockType);
            }
        });

        return builder.create();
    }

    public static boolean showLockTypeDialogIfEnabled(Context context, DialogHost host) {

        PrefUtils prefUtils = new PrefUtils(context);

        // Returns true only when the dialog was handed to the host, so the caller can tell whether
        // a prompt is now pending.
        if (prefUtils.needsLockType()) {
            host.showDialog(createLockTypeDialog(context));
            return true;
        }

        return false;
    }

    public static AlertDialog createShareDialog(final Context cxt,boolean showNever) {
        // Get share text from resource file; the "XXX" placeholder becomes the package name
        String shareText = cxt.getString(R.string.share_promo_text);
        if (shareText.contains("XXX")) {
            shareText = shareText.replace("XXX", "com.aw.applock.fingerprint.app.locker");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);

        LayoutInflater layoutInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.share_dialog, null);
        builder.setView(view);


        final EditText contentEdit = view.findViewById(R.id.share_dialog_et_content);
        contentEdit.setText(shareText);

        // Back presses and outside taps do not dismiss it, so it closes only through one of its
        // buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.lib_share_dlg_tit);
        builder.setMessage(R.string.lib_share_dlg_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends whatever the user left in the edit field, not the original resource text,
                // wrapped in a chooser titled with the dialog title.
                intent.putExtra(Intent.EXTRA_TEXT, contentEdit.getText().toString());
                String chooseTitle=cxt.getString(R.string.lib_share_dlg_tit);
                Intent chosenIntent=Intent.createChooser(intent, chooseTitle);
                new ShareHelper(cxt);
                cxt.startActivity(chosenIntent);
            }
        });
        builder.setNeutralButton(R.string.share_dlg_later, null);

        // The "never" button exists only when showNever is true. Both it and "later" just close
        // the dialog, with no further action taken here.
        if(showNever) {
            builder.setNegativeButton(R.string.share_dlg_never, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return builder.create();
    }
}
