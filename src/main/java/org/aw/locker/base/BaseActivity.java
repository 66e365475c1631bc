package org.aw.locker.base;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

import org.aw.locker.ui.MainActivity;

/**
 * Base activity for the locker screens: fragment navigation helpers, a full-screen overlay shown
 * over other apps, a usage-access check and a language picker.
 */
public class BaseActivity extends FragmentActivity implements View.OnTouchListener {

    protected View mRootView;
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mLayoutParams;
    /**
     * Kept index-aligned with languages, so the position chosen in the dialog picks the code at
     * the same index here.
     */
    String[] languagesCode={"en","hi-IN","ca-ES","pt-PT"};
    String[] languages={"English","India","Spain","Portugal"};
    /**
     * -1 means no language has been chosen yet, so the dialog opens with nothing checked.
     */
    int checkedItem=-1;
    public BaseActivity() {
        super();
    }

    public void openFragment(int containerId, Class<? extends Fragment> fragmentClass) {
        openFragment(containerId, fragmentClass, null, true);
    }

    public void openFragment(int containerId, Class<? extends Fragment> fragmentClass, boolean addToBackStack) {
        openFragment(containerId, fragmentClass, null, addToBackStack);
    }

    public void openFragment(int containerId, Class<? extends Fragment> fragmentClass, Bundle bundle) {
        openFragment(containerId, fragmentClass, bundle, true);
    }

    /**
     * If a back-stack entry with this class's tag exists, it is popped back to instead of creating
     * a second instance. The tag is the fragment class name.
     */
    public void openFragment(FragmentManager manager, int containerId, Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        final String tag = fragmentClass.getName();
        try {
            // Flag 0 pops down to the named entry but keeps that entry on the stack. It returns
            // false when no such entry exists.
            final boolean fragmentPopped = manager.popBackStackImmediate(tag, 0);

            if (!fragmentPopped) {
                try {
                    Fragment fragment = fragmentClass.newInstance();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction ft = manager.beginTransaction()
                            .replace(containerId, fragment, tag);
                    if (addToBackStack) {
                        ft.addToBackStack(tag);
                    }
                    // Allowing state loss lets this run after onSaveInstanceState without
                    // throwing. The change may be lost if the activity is then recreated.
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openFragment, but returns the new fragment. Returns null when an existing entry was
     * popped to or creation failed, so callers must handle null.
     */
    public Fragment replaceFragment(FragmentManager manager, int containerId, Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        final String tag = fragmentClass.getName();
        Fragment fragment = null;
        try {
            final boolean fragmentPopped = manager.popBackStackImmediate(tag, 0);

            if (!fragmentPopped) {
                try {
                    fragment = fragmentClass.newInstance();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction ft = manager.beginTransaction()
                            .replace(containerId, fragment, tag);
                    if (addToBackStack) {
                        ft.addToBackStack(tag);
                    }
                    ft.commitAllowingStateLoss();
                    return fragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }




    /**
     * Like replaceFragment, but adds on top of the container's current fragment instead of
     * replacing it, so the old view stays underneath.
     */
    public Fragment addFragment(FragmentManager manager, int containerId, Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        final String tag = fragmentClass.getName();
        Fragment fragment = null;
        try {
            final boolean fragmentPopped = manager.popBackStackImmediate(tag, 0);

            if (!fragmentPopped) {
                try {
                    fragment = fragmentClass.newInstance();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction ft = manager.beginTransaction()
                            .add(containerId, fragment, tag);
                    if (addToBackStack) {
                        ft.addToBackStack(tag);
                    }
                    ft.commitAllowingStateLoss();
                    return fragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }




    /**
     * Uses the activity's support FragmentManager. The other openFragment overloads without a
     * manager all delegate here.
     */
    public void openFragment(int containerId, Class<? extends Fragment> fragmentClass, Bundle bundle, boolean addToBackStack) {
        final FragmentManager manager = getSupportFragmentManager();
        final String tag = fragmentClass.getName();
        try {
            final boolean fragmentPopped = manager.popBackStackImmediate(tag, 0);

            if (!fragmentPopped) {
                try {
                    Fragment fragment = fragmentClass.newInstance();
                    if (bundle != null) {
                        fragment.setArguments(bundle);
                    }
                    FragmentTransaction ft = manager.beginTransaction()
                            .replace(containerId, fragment, tag);
                    if (addToBackStack) {
                        ft.addToBackStack(tag);
                    }
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fragment already registered under the class-name tag, or a new unattached
     * instance. Returns null if instantiation throws, for example when there is no public no-arg
     * constructor.
     */
    private Fragment findFragmentByClass(Class<?> clazz, FragmentManager fragmentManager) {
        Fragment fragment = null;
        final String tag = clazz.getName();
        try {
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = (Fragment) clazz.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    public Fragment getCurrentFragment(int container) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            return fragmentManager.findFragmentById(container);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the fragment is already added, it is only shown. Otherwise the fragment in
     * R.id.container is hidden and the new one is added under the class-name tag. The id argument
     * is not used for the hide.
     */
    public void setContentFragment(int id, Class<?> clazz, Bundle bundle, boolean addToBackStack) {
        try {

            String name = clazz.getName();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = findFragmentByClass(clazz, fragmentManager);
            // An empty container has nothing to hide.
            Fragment current = getCurrentFragment();
            FragmentTransaction hideCurrent = current != null
                    ? fragmentManager.beginTransaction().hide(current) : fragmentManager.beginTransaction();

            fragment.setArguments(bundle);
            if (fragment != null) {
                if (addToBackStack) {
                    if (fragment.isAdded()) {
                        fragmentManager.beginTransaction().show(fragment).addToBackStack(null).commit();
                    } else {
                        hideCurrent.add(id, fragment, name).addToBackStack(null).commit();
                    }
                } else {
                    hideCurrent.add(id, fragment, name).commit();
                }
            } else {
                Log.e("Not found fragment!", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call pushes a back-stack entry named after the fragment class, so repeated calls stack
     * duplicate entries.
     */
    protected void setContentFragment(Fragment fragment) {
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(fragment.getClass().getName()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Fragment getCurrentFragment() {
        try {
            return getSupportFragmentManager().findFragmentById(R.id.container);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    void initParam() {
        // TYPE_PHONE is not allowed for overlays from Android O onward, which require
        // TYPE_APPLICATION_OVERLAY. Either type needs the draw-over-other-apps permission.
        int OVERLAY_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                OVERLAY_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private View inflateRootView() {
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The theme is set before inflating so the layout resolves its attributes from
        // LockActivityTheme.
        setTheme(com.aw.applock.fingerprint.app.locker.R.style.LockActivityTheme);
        View rootView = inflater.inflate(com.aw.applock.fingerprint.app.locker.R.layout.usage_access_layout,null);
        // Any touch on the overlay triggers onTouch, which removes it.
        rootView.setOnTouchListener(this);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        return rootView;
    }

    Handler autoHideHandler;
    Runnable autoHideRunnable;
    /**
     * Adds the guide overlay to the window manager and removes it automatically after 5000 ms.
     * initParam must run first so mLayoutParams is ready for addView.
     */
    private void showView() {
        initParam();
        mRootView = inflateRootView();
        mWindowManager.addView(mRootView, mLayoutParams);
        autoHideHandler = new Handler();
        autoHideRunnable = new Runnable() {
            @Override
            public void run() {
                hideView(true);
            }
        };
        autoHideHandler.postDelayed(autoHideRunnable, 5000);
    }

    /**
     * timedOut is true only on the auto-hide path, where the runnable has already fired and needs
     * no cancelling. On a touch it is false, so the pending auto-hide is cancelled first.
     */
    private void hideView(boolean timedOut) {
        try {
            if(!timedOut) {
                if(autoHideHandler!=null&&autoHideRunnable!=null) {
                    autoHideHandler.removeCallbacks(autoHideRunnable);
                }
            }
            // removeView throws if the view is no longer attached. The catch absorbs that when a
            // touch and the timeout both try to remove it.
            mWindowManager.removeView(mRootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideView(false);
        // Returning false leaves the event unconsumed.
        return false;
    }

    public void showOverlayGuide(){
        // A 0 ms post still defers showView until the current message finishes, so the overlay is
        // added after the caller returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showView();
            }
        },0);
    }


    protected boolean isUsageAccessAllowed() {
        // The usage-stats app op only exists from Lollipop onward. Earlier versions are treated as
        // already allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as
            // granted, so MODE_DEFAULT reports false.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        }  else {
            return false;
        }
    }


    /**
     * Changes the locale on this activity's Resources, then starts MainActivity so its strings
     * load again in the new language. This activity itself is not finished.
     */
    protected void setLocale(String lang) {
        Locale myLocale = Locale.forLanguageTag(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, MainActivity.class);
        startActivity(refresh);
    }
    protected void languageDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(com.aw.applock.fingerprint.app.locker.R.drawable.ic_launcher);
        builder.setTitle("Select language");
        builder.setSingleChoiceItems(languages, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only records the selection. The locale changes when OK is pressed.
                checkedItem = which;
            }

        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing selected yet
                if (checkedItem < 0) {
                    return;
                }
                // checkedItem is an index into languages, which matches languagesCode by position.
                setLocale(languagesCode[checkedItem]);
            }

        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
