/*
 * A blank, transparent activity that closes itself the second time it resumes. The first onResume
 * only sets resumedOnce, so the activity stays until the user leaves and returns to it, at which
 * point finish is called.
 */
package org.aw.locker.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.aw.applock.fingerprint.app.locker.R;

public class LaunchInterstitialActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Transparent);
        View view = new View(this);
        setContentView(view);
    }

    boolean resumedOnce;
    @Override
    protected void onResume() {
        super.onResume();
        if(!resumedOnce) {
            resumedOnce = true;
        }
        else {
            finish();
        }

    }
}
