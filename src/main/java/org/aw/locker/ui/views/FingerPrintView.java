/*
 * A FrameLayout that fills itself with the finger_print_custom_view layout. Both the code
 * constructor and the XML constructor inflate that layout with this view as parent, so its
 * children become this frame's children. onLayout adds nothing to the standard frame layout pass.
 */
package org.aw.locker.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.aw.applock.fingerprint.app.locker.R;

/**
 * Inflates its layout into itself and lays it out as a frame.
 */
public class FingerPrintView extends FrameLayout {


    public FingerPrintView(Context context) {
        super(context);

        inflate(getContext(), R.layout.finger_print_custom_view, this);
    }
    public FingerPrintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.finger_print_custom_view, this);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
