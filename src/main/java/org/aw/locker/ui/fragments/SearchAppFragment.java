/*
 * Lets the user search apps by name and lock or unlock them from the results. Creating the view
 * starts an AppSearchTask, which puts a SearchResultAdapter into appList when loading finishes;
 * text typed in the search field is passed to that adapter's filter. A tap on a result comes back
 * through onAppClicked, which checks the overlay and usage-access permissions before toggling the
 * lock. The adapter saves the locks in onPause.
 */
package org.aw.locker.ui.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

public class SearchAppFragment extends VaultBaseFragment {
    
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Package-private so AppSearchTask can set its adapter and expand its groups.
     */
    ExpandableListView appList;
    /**
     * Null until AppSearchTask finishes; the uses here check for null or run only from the
     * adapter's own clicks.
     */
    ExpandableAppAdapter appAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for toggleKeyboard; it is fetched before initViews runs.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View searchView = inflater.inflate(R.layout.search_app_fragment_layout, container, false);
        initViews(searchView);
        return searchView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the keyboard on the search field once the activity exists.
        toggleKeyboard(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The staged locks are saved when the search screen is left.
        if (appAdapter != null) {
            appAdapter.saveLocks();
        }
    }

    private void initViews(View v) {
        ImageView closeSearch = v.findViewById(R.id.btnCloseSearch);
        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackFromChild();
            }
        });

        appList = v.findViewById(R.id.lvSearchAppList);
        // appAdapter is still null at this point; the loaded adapter is set when the task
        // completes.
        appList.setAdapter(appAdapter);
        // The load task is given an empty group name.
        new AppSearchTask(this, "").execute((Void[]) null);

        searchEdit = v.findViewById(R.id.edtSearch);
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * true focuses the search field and shows the keyboard; false hides it using the window token
     * of the activity's focused view.
     */
    void toggleKeyboard(boolean requestFocus) {
        if (requestFocus) {
            searchEdit.requestFocus();
            inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs with the old text. When that text had at most one character the filter is
            // cleared first, e.g. deleting "a" resets to the full list before onTextChanged
            // filters with "".
            resetSearchIfShort(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters with the new text on each change; this does nothing until the adapter has
            // loaded.
            filterApps(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void resetSearchIfShort(String searchedText) {
        if (searchedText != null) {
            if (searchedText.length() <= 1) {
                filterApps("");
            }
        }
    }

    private void filterApps(String searchedText) {
        if (appAdapter != null) {
            appAdapter.filter(searchedText);
        }
    }

    /**
     * The permission checks run in order: overlay first, then usage access on Lollipop and later.
     * The lock toggles only when the checks pass; below Lollipop only the overlay check applies.
     */
    final void onAppClicked(View v, int parentPosition, int childPosition) {
        try {
            if (!DeviceUtils.canDrawOverlays(getActivity())) {
                new PermissionDialog(getActivity(), false) {
                    @Override
                    public void onTurnOn(Dialog dialog, boolean isUsageAccess) {
                        // Opens the overlay-permission settings screen for this app's package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                                .parse("package:com.aw.applock.fingerprint.app.locker"));
                        getActivity().startActivityForResult(intent, 6789);
                    }
                }.show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), getActivity().getPackageName());
                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        new PermissionDialog(getActivity(), true) {
                            @Override
                            public void onTurnOn(Dialog dialog, boolean isUsageAccess) {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivity(intent);
                                // Sends the user to the usage access settings, then shows the
                                // overlay guide.
                                getBaseActivity().showOverlayGuide();
                            }
                        }.show();
                    } else {
                        toggleAppLock(v, parentPosition, childPosition);
                    }
                } else {
                    toggleAppLock(v, parentPosition, childPosition);
                }
            }

        } catch (Exception ex) {
            // Any exception from the checks or the toggle is printed and sent to Crashlytics.
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Only lockable apps change. After the adapter's toggleLock, the toast and the row's lock icon
     * both read app.locked.
     */
    void toggleAppLock(View v, int parentPosition, int childPosition) {
        AppItem app = (AppItem) appAdapter.getChild(parentPosition, childPosition);
        if (app.isLockable()) {
            appAdapter.toggleLock(app);
            if (app.locked) {
                // This flag makes logFirstLockEvent fire only once, on the first app ever locked.
                if (!PrefUtils.getInstance(getActivity()).getBoolean("8xx18012018")) {
                    PrefUtils.getInstance(getActivity()).putBoolean("8xx18012018", true);
                    if (getMainActivity() != null) {
                        getMainActivity().logFirstLockEvent(app.packageName);
                    }
                }
            }
            showLockToast(app.locked, app.appName);
            // v is the clicked row, so only that row's icon is updated.
            ImageView appLock = v.findViewById(R.id.applist_item_image);
            appLock.setImageResource(app.locked ? R.drawable.icon_n_small_lock : R.drawable.icon_n_small_unlock);
        }

    }

    private void showLockToast(boolean isLocked, String appName) {
        // The app name is passed as the format argument of the chosen string.
        showToast(getString(isLocked ? R.string.apps_toast_locked_single : R.string.apps_toast_unlocked_single, appName));
    }
}
