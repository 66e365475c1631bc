/*
 * First-run screen. When a stored preference flag is already true, it shows only a logo and opens
 * MainActivity after 1.5 seconds. Otherwise the user draws a 3x3 pattern twice, and a matching
 * pair is saved to preferences before the second setup group appears with an email field prefilled
 * from the device accounts. The two buttons open the usage access settings with separate request
 * codes, and onActivityResult uses them to decide between dimming a button and opening
 * MainActivity. The pattern listener and the activity share stage, drawCount and firstPattern as a
 * two-phase state machine.
 */
package org.aw.locker.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;

import org.aw.locker.base.BaseActivity;
import org.aw.locker.lock.PatternView;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.ui.fragments.MainFragment;
import org.aw.locker.util.PrefUtils;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private PatternView patternView;
    boolean setupOneShown = true;
    private RelativeLayout setupOneGroup;
    private LinearLayout setupTwoGroup;
    private ImageView stepOneProgress;
    private LinearLayout allowUsageButton;
    private LinearLayout nextButton;
    /**
     * The distinct request codes let onActivityResult tell which button opened the settings
     * screen.
     */
    final int usageAccessRequestCode = 6789;
    final int nextButtonRequestCode = 6666;
    private EditText emailField;
    private TextView setupText;
    private PatternListenerImpl patternListener;

    /**
     * Pattern state shared with PatternListenerImpl. stage selects drawing versus confirming,
     * drawCount counts cells in the current stroke, and firstPattern holds the accepted first
     * drawing, which is empty until then.
     */
    Stage stage = Stage.FIRST;
    int drawCount = 0;
    String firstPattern = "";
    /**
     * Only the value 2 lets saveNewPattern and resetPattern act.
     */
    int step = 2;
    private String currentPattern;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        MainFragment.loaded = false;
        setContentView(R.layout.welcome_layout);

        LinearLayout stepGroup = findViewById(R.id.stepGroup);
        setupOneGroup = findViewById(R.id.setupOneGroup);
        setupTwoGroup = findViewById(R.id.setupTwoGroup);
        RelativeLayout background = findViewById(R.id.background);
        ImageView loadingLogo = findViewById(R.id.loadingLogo);

        // When this preference flag is true, the setup views are hidden and setupViews is not
        // called, so none of the button or pattern fields are set on this path.
        if(PrefUtils.getInstance(this).getBoolean("5xx18012018")){
            setupOneGroup.setVisibility(View.GONE);
            setupTwoGroup.setVisibility(View.GONE);
            stepGroup.setVisibility(View.GONE);
            loadingLogo.setVisibility(View.VISIBLE);
            background.setBackgroundResource(R.drawable.background);

            // A Handler built with no arguments posts to the calling thread's looper, here the
            // main thread. finish then drops this screen from the back stack.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WelcomeActivity.this,MainActivity.class));
                    finish();
                }
            }, 1500);
        }else{
            setupViews();
        }
    }

    private void setupViews() {
        stepOneProgress = findViewById(R.id.stepOneProgress);
        allowUsageButton = findViewById(R.id.btnAllowUsageAccess);
        nextButton = findViewById(R.id.btnNextSetup);

        allowUsageButton.setOnClickListener(this);

        // When access is already granted, the allow button is disabled and dimmed to a quarter
        // opacity. This is the same state onActivityResult applies after a successful return.
        if (isUsageAccessAllowed()) {
            allowUsageButton.setClickable(false);
            allowUsageButton.setAlpha(0.25f);
        }

        nextButton.setOnClickListener(this);

        emailField = findViewById(R.id.edtEnterEmail);
        setupText = findViewById(R.id.setupText);

        if (setupOneShown) {
            setupOneGroup.setVisibility(View.VISIBLE);
            setupTwoGroup.setVisibility(View.GONE);
        } else {
            setupOneGroup.setVisibility(View.GONE);
            setupTwoGroup.setVisibility(View.VISIBLE);
        }

        patternView = findViewById(R.id.welcomePatternView);
        // A 3x3 grid, matching the size string "3" that saveNewPattern stores.
        patternView.setSize(3);
        patternListener = new PatternListenerImpl();
        patternView.setOnPatternListener(patternListener);
    }

    void showSetupStep(boolean stepOne) {
        if (stepOne) {
            setupOneGroup.setVisibility(View.VISIBLE);
            setupTwoGroup.setVisibility(View.GONE);
        } else {
            // Marks step one as done and fills the email field with the first account name that
            // looks like an email address, or leaves it empty.
            stepOneProgress.setImageResource(R.drawable.icon_setup_done);
            emailField.setText(findAccountEmail());
            setupOneGroup.setVisibility(View.GONE);
            setupTwoGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAllowUsageAccess:
                try {
                    // Settings open only while access is missing, so taps after it is granted do
                    // nothing. The resolveActivity check covers devices without this settings
                    // screen, which get a toast instead of an ActivityNotFoundException.
                    if (!isUsageAccessAllowed()) {
                        Intent usageSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        if (usageSettings.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(usageSettings, usageAccessRequestCode);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                showOverlayGuide();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.txt_cant_open_usage_access), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any failure here is printed and reported to Crashlytics, and the screen
                    // stays as it was.
                    e.printStackTrace();
                    Crashlytics.logException(e);

                }
                break;
            case R.id.btnNextSetup:
                if (isUsageAccessAllowed()) {
                    openMainActivity();
                } else {
                    // This path uses nextButtonRequestCode, so returning with access granted
                    // opens MainActivity directly. The button path only dims the button.
                    new PermissionDialog(this, true, true) {
                        @Override
                        public void onTurnOn(Dialog d, boolean usage) {
                            Intent usageSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            if (usageSettings.resolveActivity(WelcomeActivity.this.getPackageManager()) != null) {
                                WelcomeActivity.this.startActivityForResult(usageSettings, nextButtonRequestCode);
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                    WelcomeActivity.this.showOverlayGuide();
                                }
                            } else {
                                Toast.makeText(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.txt_cant_open_usage_access), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never read; each branch re-queries access instead. The allow path then
        // only dims its button, the next path opens MainActivity, and both show a toast when
        // access is still missing.
        if (requestCode == usageAccessRequestCode) {
            if (isUsageAccessAllowed()) {
                if (allowUsageButton != null) {
                    allowUsageButton.setClickable(false);
                    allowUsageButton.setAlpha(0.25f);
                }
            } else {
                Toast.makeText(this, getString(R.string.txt_usage_access_not_allowed), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == nextButtonRequestCode) {
            if (isUsageAccessAllowed()) {
                openMainActivity();
            } else {
                Toast.makeText(this, getString(R.string.txt_usage_access_not_allowed), Toast.LENGTH_SHORT).show();
            }
        }
    }


    void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        // Passes setup=true to MainActivity and finishes, so Back does not return here.
        i.putExtra("setup", true);
        startActivity(i);
        finish();
    }

    private class PatternListenerImpl implements PatternView.OnPatternListener {

        @Override
        public void onPatternCellAdded() {
            // Counts the cells of the stroke being drawn; onPatternDetected resets the count after
            // each stroke.
            drawCount++;
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternDetected() {
            if (stage == Stage.FIRST) {
                // The first drawing needs at least 4 cells. For example, 3 cells shows the 4-point
                // hint and clears the grid, while 5 cells is accepted and moves to the confirm
                // stage.
                if (drawCount < 4) {
                    setupText.setText(getString(R.string.txt_draw_4_point));
                    drawCount = 0;
                    resetPattern();
                    return;
                } else {
                    // firstPattern is set only while it is empty, so the first accepted drawing is
                    // the one kept.
                    if (firstPattern == null || firstPattern.length() <= 0)
                        firstPattern = patternView.getPatternString();
                }

                stage = Stage.SECOND;
                patternView.clearPattern();
                setupText.setText(getString(R.string.txt_draw_two));
            } else if (stage == Stage.SECOND) {
                // In the confirm stage a mismatch leaves stage at SECOND and keeps firstPattern,
                // so the user retries the confirmation against the same first drawing.
                onSecondPatternDrawn();
            }
            drawCount = 0;
        }

        @Override
        public void onPatternStart() {
            // As a new stroke begins, this cancels any clear scheduled by resetPattern and
            // switches the display back from Wrong to Correct.
            patternView.cancelClearDelay();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        }
    }

    enum Stage {
        FIRST, SECOND
    }

    private void saveNewPattern() {
        currentPattern = patternView.getPatternString();
        // An empty drawing is ignored without showing any message.
        if (currentPattern.length() == 0) {
            return;
        }

        if (!firstPattern.equals(currentPattern)) {
            setupText.setText(R.string.pattern_change_not_match);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            resetPattern();
            return;
        }

        // On a match, stores the pattern, the pattern lock type and the grid size, commits them
        // with save, and then shows the second setup group.
        PrefUtils mPrefUtils = new PrefUtils(this);
        mPrefUtils.putString(R.string.pref_key_pattern, firstPattern);
        mPrefUtils.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        mPrefUtils.putString(R.string.pref_key_pattern_size, String.valueOf(3));
        mPrefUtils.save();

        showSetupStep(false);
    }

    private void onSecondPatternDrawn() {
        if (step == 2) {
            saveNewPattern();
        }
    }

    private void resetPattern() {
        if (step == 2) {
            patternView.setInStealthMode(false);
            // The 600 ms delay leaves the drawing and any Wrong state on screen briefly before the
            // grid clears.
            patternView.clearPatternDelayed(600L);
            currentPattern = null;
        }
    }

    public String findAccountEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Returns the first account name that matches the platform email pattern, or an empty
        // string when none match or no accounts are visible.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }
}
