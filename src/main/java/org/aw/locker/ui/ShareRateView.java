/*
 * A vertical LinearLayout that can be built from code or from XML. Both constructors only set the
 * orientation and keep a layout inflater from the view's context; they add no child views.
 */
package org.aw.locker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class ShareRateView extends LinearLayout{
    private LayoutInflater inflater;

    public ShareRateView(Context context) {
        super(context);
        initView();
    }

    public ShareRateView(Context context, AttributeSet set) {
        super(context, set);
        initView();
    }


    private void initView(){
        setOrientation(VERTICAL);
        inflater=LayoutInflater.from(getContext());


    }

}
