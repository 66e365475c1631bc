/*
 * Shows a rate-the-app prompt with a decline button and a rate button. Declining only calls
 * onNoThank. Rating needs a network connection; it opens this app's store page, saves a flag
 * through PrefUtils and then calls onRateFiveStar.
 */
package org.aw.locker.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

public abstract class RateUsDialog extends Dialog implements View.OnClickListener {
    private Button btnNoThank,btnRateUs;
    Context context;

    public RateUsDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vote_five_star_layout);
        btnNoThank = findViewById(R.id.btnNoThank);
        btnNoThank.setOnClickListener(this);
        btnNoThank.setSelected(true);
        btnRateUs = findViewById(R.id.btnRateFiveStar);
        btnRateUs.setSelected(true);
        btnRateUs.setOnClickListener(this);
    }

    public abstract void onNoThank(Dialog dialog);
    public abstract void onRateFiveStar(Dialog dialog);

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnNoThank:
                onNoThank(RateUsDialog.this);
                break;
            case R.id.btnRateFiveStar:
                // Without a connection a toast is shown and neither callback runs.
                if (!DeviceUtils.isNetworkConnected(context)){
                    Toast.makeText(context,context.getString(R.string.txt_internet_connection),Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = "market://details?id=";
                // Checks for the store app by package name. If it is installed, the market URI
                // scheme is used; if NameNotFoundException is thrown, the store's web address is
                // used instead.
                try {
                    PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo("com.android.vending", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    url = "https://play.google.com/store/apps/details?id=";
                }

                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url + "com.aw.applock.fingerprint.app.locker")));
                // Records a true flag under this fixed key before the subclass callback runs.
                PrefUtils.getInstance(context).putBoolean("9xx18012018",true);
                onRateFiveStar(RateUsDialog.this);
                break;
        }
    }
}
