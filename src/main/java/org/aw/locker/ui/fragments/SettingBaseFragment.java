/*
 * Frame for the settings screen. When its view is created, it places a SettingFragment into
 * settingFrameLayout through the child fragment manager and wires the back button and the top bar.
 * Those two and the back key all close it the same way: they set the main activity's screen type
 * to 1 and pop the activity's back stack.
 */
package org.aw.locker.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.base.BaseActivity;

public class SettingBaseFragment extends VaultBaseFragment implements View.OnClickListener {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View settingView = inflater.inflate(R.layout.setting_base_fragment_layout, container, false);
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            // Using the child manager ties SettingFragment's lifetime to this fragment; this step
            // is skipped when there is no BaseActivity.
            baseActivity.openFragment(getChildFragmentManager(), R.id.settingFrameLayout, SettingFragment.class, new Bundle(), false);
        }
        initViews(settingView);
        return settingView;
    }

    private void initViews(View v) {
        ImageView settingBack = v.findViewById(R.id.btnBackSetting);
        RelativeLayout topSetting = v.findViewById(R.id.topSettingGroup);

        topSetting.setOnClickListener(this);
        settingBack.setOnClickListener(this);
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        closeFragment();
    }

    void closeFragment() {
        if (getMainActivity() != null) {
            getMainActivity().setScreenType(1);
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The back stack is popped only when it holds an entry.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackSetting:
                closeFragment();
                break;
            // Tapping the top bar closes the screen just like the back button does.
            case R.id.topSettingGroup:
                closeFragment();
                break;
        }
    }
}
