/*
 * Shows a PIN keypad dialog from pin_security_layout. The constructor builds the content
 * immediately and routes the ten digit buttons and the action view to this object's onClick.
 */
package org.aw.locker.ui.activities.kidzone;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

public class PinDialog extends Dialog implements View.OnClickListener {
    public PinDialog(@NonNull Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pin_security_layout);
        bindButtons();
    }

    /**
     * Runs after setContentView, since findViewById finds nothing until the layout is in place and
     * the casts would then fail.
     */
    private void bindButtons() {
        ((Button) findViewById(R.id.btnNumber1)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber2)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber3)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber4)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber5)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber6)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber7)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber8)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber9)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNumber0)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btnAction)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }
}
