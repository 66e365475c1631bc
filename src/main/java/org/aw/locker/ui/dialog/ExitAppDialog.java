/*
 * Shows a confirm-exit dialog that can also display an ad. onCreate sets the layout, starts the ad
 * load and routes both buttons to onClick. onClick calls the abstract onExit or onCancel, and
 * neither path closes the dialog here, so subclasses decide.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.aw.locker.util.DeviceUtils;

public abstract class ExitAppDialog extends Dialog implements View.OnClickListener {
    private Button exitButton, cancelButton;
    Context context;
    private PublisherAdView adView;

    public ExitAppDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_app_layout);
        adView = findViewById(R.id.nativeAdsFromExitDialog);
        loadAds();
        cancelButton = findViewById(R.id.btnCancelExitApp);
        cancelButton.setOnClickListener(this);
        cancelButton.setSelected(true);
        exitButton = findViewById(R.id.btnExitApp);
        exitButton.setSelected(true);
        exitButton.setOnClickListener(this);
    }

    public abstract void onExit(Dialog dialog);

    public abstract void onCancel(Dialog dialog);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancelExitApp:
                onCancel(ExitAppDialog.this);
                break;
            case R.id.btnExitApp:
                onExit(ExitAppDialog.this);
                break;
        }
    }

    private void loadAds() {
        // An ad is requested only when DeviceUtils.shouldPromptToday returns true; otherwise the
        // ad view keeps its layout visibility.
        if (!DeviceUtils.shouldPromptToday(context)) {
            return;
        }
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(adRequest);
            // The ad view becomes visible only after an ad has loaded.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
        }
    }

}
