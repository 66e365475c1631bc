/*
 * An abstract fingerprint callback that turns the platform's authentication events into three
 * simpler hooks for subclasses: success, help text and a failed match. Callers begin listening
 * with startAuthentication and stop with stopAuthentication, and the two share one cancellation
 * signal. Errors, including the one the platform reports after a cancellation, reach no subclass
 * hook.
 */
package org.aw.locker.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

@RequiresApi(Build.VERSION_CODES.M)
public abstract class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private CancellationSignal mCancellationSignal;

    public FingerprintAuthCallback(Context context){
        this.context=context;
    }

    /**
     * Returns silently when USE_FINGERPRINT is not granted, and then no callback fires. Each call
     * makes a new cancellation signal, which stopAuthentication cancels.
     */
    public void startAuthentication(FingerprintManager fm,FingerprintManager.CryptoObject crypto){
        // The signal is created before the permission check, so stopAuthentication has a signal to
        // cancel even when listening never began.
        mCancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passes flags 0 and a null handler, so callbacks arrive on the main thread's looper.
        fm.authenticate(crypto, mCancellationSignal, 0 , this, null);
    }

    /** Stops listening to the sensor, for a lock screen that closes. */
    public void stopAuthentication() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        onHelp(helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        onFailed();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        onAuthenticated();
    }

    public abstract void onAuthenticated();

    public abstract void onHelp(String help);

    public abstract void onFailed();

}
