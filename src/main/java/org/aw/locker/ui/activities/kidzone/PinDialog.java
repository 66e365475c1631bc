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
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.util.PrefUtils;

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
     * Runs after setContentView, since findViewById finds nothing until the layout is in place.
     */
    private void bindButtons() {
        findViewById(R.id.btnNumber1).setOnClickListener(this);
        findViewById(R.id.btnNumber2).setOnClickListener(this);
        findViewById(R.id.btnNumber3).setOnClickListener(this);
        findViewById(R.id.btnNumber4).setOnClickListener(this);
        findViewById(R.id.btnNumber5).setOnClickListener(this);
        findViewById(R.id.btnNumber6).setOnClickListener(this);
        findViewById(R.id.btnNumber7).setOnClickListener(this);
        findViewById(R.id.btnNumber8).setOnClickListener(this);
        findViewById(R.id.btnNumber9).setOnClickListener(this);
        findViewById(R.id.btnNumber0).setOnClickListener(this);
        findViewById(R.id.btnAction).setOnClickListener(this);
    }

    private final StringBuilder pin = new StringBuilder();

    /**
     * Digits are added to the entered PIN; the action view checks it against the app's stored PIN.
     * The right PIN closes the dialog and calls onPinConfirmed, a wrong one clears the entry.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnAction:
                String stored = new PrefUtils(getContext()).getString(R.string.pref_key_pin);
                if (stored != null && stored.length() > 0 && stored.equals(pin.toString())) {
                    dismiss();
                    onPinConfirmed();
                } else if (pin.length() > 0) {
                    Toast.makeText(getContext(), R.string.kid_pin_wrong, Toast.LENGTH_SHORT).show();
                }
                pin.setLength(0);
                break;
            default:
                pin.append(((Button) view).getText());
        }
        ((TextView) findViewById(R.id.txtPinCode)).setText(pin.toString().replaceAll(".", "*"));
    }

    public void onPinConfirmed() {
    }
}
