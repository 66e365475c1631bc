/*
 * Asks the user whether to enable the fake-error feature. Cancel dismisses the dialog directly.
 * Enable calls the abstract onEnableFakeError and leaves dismissing to the subclass.
 */
package org.aw.locker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.aw.applock.fingerprint.app.locker.R;

public abstract class FakeErrorDialog extends Dialog implements View.OnClickListener {
    private Button enableButton, cancelButton;
    Context context;

    public FakeErrorDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wrong_password_dialog_layout);
        enableButton = findViewById(R.id.btnEnableFakeError);
        enableButton.setOnClickListener(this);
        enableButton.setSelected(true);
        cancelButton = findViewById(R.id.btnCancelFakeError);
        cancelButton.setOnClickListener(this);
        cancelButton.setSelected(true);
    }

    public abstract void onEnableFakeError(Dialog dialog);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancelFakeError:
                dismiss();
                break;
            case R.id.btnEnableFakeError:
                onEnableFakeError(FakeErrorDialog.this);
                break;
        }
    }

}
