/*
 * Explains a permission the app needs and offers to turn it on or to watch a tutorial. The
 * usageAccess flag, fixed at construction, picks both the note text (usage access or overlay) and
 * the tutorial video that opens. Turning the permission on is left to the subclass through
 * onTurnOn.
 */
package org.aw.locker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.util.DeviceUtils;

public abstract class PermissionDialog extends Dialog implements View.OnClickListener {
    Context context;
    boolean usageAccess = false;
    private TextView noteText;

    /**
     * This dialog cannot be cancelled by the user; the other constructor lets the caller choose.
     */
    public PermissionDialog(@NonNull Context context, boolean usageAccess) {
        super(context);
        setCancelable(false);
        this.context = context;
        this.usageAccess = usageAccess;
    }

    public PermissionDialog(@NonNull Context context, boolean usageAccess, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        this.context = context;
        this.usageAccess = usageAccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.require_overlay_layout);
        noteText = findViewById(R.id.txtPermissionNote);
        if (usageAccess) {
            noteText.setText(context.getString(R.string.usage_access_on_item));
        } else {
            noteText.setText(context.getString(R.string.txt_overlay_permission));
        }
        findViewById(R.id.btnTurnOnNow).setOnClickListener(this);
        findViewById(R.id.btnWatchTutorial).setOnClickListener(this);
    }

    public abstract void onTurnOn(Dialog dialog, boolean isUsageAccess);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTurnOnNow:
                // The callback runs before dismiss and receives this dialog and the usage-access
                // flag.
                onTurnOn(PermissionDialog.this, usageAccess);
                dismiss();
                break;
            case R.id.btnWatchTutorial:
                // With a connection, the tutorial opens through an ACTION_VIEW intent. Offline,
                // only a toast is shown and the dialog stays open.
                if (DeviceUtils.isNetworkConnected(context)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(usageAccess ? "https://www.youtube.com/watch?v=8-8PrQkmAmU&feature=youtu.be" :
                            "https://www.youtube.com/watch?v=p4mdHYm-F_M&feature=youtu.be"));
                    context.startActivity(browserIntent);
                } else {
                    Toast.makeText(context, context.getString(R.string.txt_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
