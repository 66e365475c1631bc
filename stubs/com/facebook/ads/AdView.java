// Stand-in for the Facebook Audience Network SDK (not served): a banner view that never fills;
// loadAd reports NO_FILL to the listener on the main thread, so the app's no-ad path runs.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && !destroyed) adListener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
