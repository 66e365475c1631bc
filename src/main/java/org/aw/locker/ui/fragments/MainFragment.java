package org.aw.locker.ui.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.ui.adapters.AppPagerAdapter;

/**
 * The home screen: the app list (page 0) and the vault (page 1) in a pager with a tab for each,
 * and a search button that opens SearchAppFragment. The "media" argument opens the vault page.
 */
public class MainFragment extends VaultBaseFragment implements View.OnClickListener {

    /**
     * True once the home screen has built its pages in this run; the launch screen resets it.
     */
    public static boolean loaded = false;
    /**
     * True while the home screen was opened on the vault page, which then asks for storage access
     * at once.
     */
    public static boolean pendingMediaTab = false;

    private ViewPager pager;
    private AppPagerAdapter pagerAdapter;
    private View appsTab, vaultTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_fragment_layout, container, false);
        appsTab = v.findViewById(R.id.tabApps);
        vaultTab = v.findViewById(R.id.tabVault);
        appsTab.setOnClickListener(this);
        vaultTab.setOnClickListener(this);
        v.findViewById(R.id.btnSearchApp).setOnClickListener(this);

        pendingMediaTab = getArguments() != null && getArguments().getBoolean("media");
        pager = v.findViewById(R.id.pager);
        pagerAdapter = new AppPagerAdapter(getChildFragmentManager(), this, 2);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                appsTab.setSelected(position == 0);
                vaultTab.setSelected(position == 1);
            }
        });
        pager.setCurrentItem(pendingMediaTab ? 1 : 0);
        appsTab.setSelected(!pendingMediaTab);
        vaultTab.setSelected(pendingMediaTab);
        loaded = true;
        return v;
    }

    /**
     * Locks toggled in the app list are only staged; they are written when the home screen goes.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppListFragment lockFragment = pagerAdapter.getLockFragment();
        if (lockFragment != null && lockFragment.adapter != null) {
            lockFragment.adapter.saveLocks();
        }
    }

    /**
     * The vault page asks for storage access; MainActivity hands the answer to this fragment.
     */
    @Override
    public void onRequestPermissionsResultExpand(int requestCode, String[] permissions, int[] grantResults) {
        if (pagerAdapter.getGalleryFragment() != null) {
            pagerAdapter.getGalleryFragment().onRequestPermissionsResultExpand(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabApps:
                pager.setCurrentItem(0);
                break;
            case R.id.tabVault:
                pager.setCurrentItem(1);
                break;
            case R.id.btnSearchApp:
                if (getBaseActivity() != null) {
                    getBaseActivity().openFragment(R.id.container, SearchAppFragment.class, null, true);
                }
                break;
        }
    }
}
