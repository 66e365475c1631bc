/*
 * Shows the device's apps as a grouped, expandable list and lets the user lock or unlock each one.
 * onCreateView starts a background AppListLoadTask, whose onAppsLoaded callback builds the
 * adapter, hides the loading view and expands every group. Row clicks reach toggleAppLock in two
 * ways: the adapter's onAppClick goes through checkPermissionAndToggle, which checks overlay and
 * then usage access, and onChildClick checks usage access only. toggleAppLock changes the
 * adapter's lock state, records the first lock once, shows a toast and swaps the row icon.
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;
import com.crashlytics.android.Crashlytics;

import org.aw.locker.model.AppItem;
import org.aw.locker.ui.adapters.ExpandableAppAdapter;
import org.aw.locker.ui.dialog.ConfirmDialog;
import org.aw.locker.ui.dialog.PermissionDialog;
import org.aw.locker.util.DeviceUtils;
import org.aw.locker.util.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class AppListFragment extends VaultBaseFragment implements
		ExpandableListView.OnChildClickListener {

	ExpandableListView listView;
	/**
	 * Null until the background load finishes, so toggle paths that read it must not run before
	 * onAppsLoaded has set it.
	 */
	public ExpandableAppAdapter adapter;
	/**
	 * Keeps the last toast shown so the next message can cancel it rather than queue behind it.
	 */
	private Toast toast;
	Fragment targetFragment;

	public void setTargetFragment(Fragment targetFragment) {
		this.targetFragment = targetFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_applist, container,
				false);

		// The loading view may be missing from the layout, so it is null-checked before being
		// hidden.
		final LinearLayout layout = view
				.findViewById(R.id.loadingLayout);

		listView = view.findViewById(R.id.lvAppList);
		listView.setOnChildClickListener(this);

		// load the app list in the background
		if (getActivity() == null)
			return view;

		try {
			AppListLoadTask task = new AppListLoadTask("") {

				@Override
				public void onAppsLoaded(HashMap<String, List<AppItem>> items,
						List<String> listHeaders) {
					// The page may have closed while the apps were loading.
					if (getActivity() == null) {
						return;
					}
					// Each app click in this adapter passes through the permission checks before
					// any lock state changes.
					adapter = new ExpandableAppAdapter(getActivity(), PrefUtils.LOCKED_APPS, items, listHeaders) {

						@Override
						public void onAppClick(View view, int groupPosition,
								int childPosition) {
							checkPermissionAndToggle(view, groupPosition,
									childPosition);
						}
					};
					listView.setAdapter(adapter);
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					// Expands every group so all apps are visible at once, e.g. three headers give
					// expandGroup(0), (1) and (2).
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						listView.expandGroup(i);
					}

				}
			};
			task.execute((Void[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		return view;
	}

	/**
	 * The view must be the clicked row, because the lock icon is looked up inside it; items that
	 * are not lockable are left unchanged with no toast.
	 */
	void toggleAppLock(View view, int groupPosition, int childPosition) {

		// toggle app lock
		AppItem item = (AppItem) adapter.getChild(groupPosition, childPosition);
		if (item.isLockable()) { // only toggles items that are allowed to be locked
			adapter.toggleLock(item);

			// notify the main activity once, the first time an app gets locked
			if (item.locked
					&& !PrefUtils.getInstance(getActivity()).getBoolean(
							"8xx18012018")) {
				// The flag is stored before the callback, so logFirstLockEvent fires at most once
				// even if later toggles happen quickly.
				PrefUtils.getInstance(getActivity())
						.putBoolean("8xx18012018", true);
				if (getMainActivity() != null)
					getMainActivity().logFirstLockEvent(item.packageName);
			}
			// Reads item.locked after toggleLock, so the toast and icon show the new state.
			showSingleAppToast(item.locked, item.appName);

			// change icon
			ImageView imgItemCheck = view
					.findViewById(R.id.applist_item_image);
			imgItemCheck.setImageResource(item.locked ? R.drawable.icon_n_small_lock
					: R.drawable.icon_n_small_unlock);
		}
	}

	/**
	 * Cancelling the previous toast means quick repeated toggles show only the latest message.
	 */
	private void showToastMessage(String message) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showSingleAppToast(boolean appLocked, String appName) {
		showToastMessage(getString(
				appLocked ? R.string.apps_toast_locked_single
						: R.string.apps_toast_unlocked_single, appName));
	}

	public void showAllAppsToast(boolean appsLocked) {
		showToastMessage(getString(appsLocked ? R.string.apps_toast_locked_all
				: R.string.apps_toast_unlocked_all));
	}

	/**
	 * Only logs the query; the list is not filtered here.
	 */
	public void onSearch(String query) {
		Log.d("AppsFragment", "onSearch (query=" + query + ")");
	}

	/**
	 * Checks run in order: overlay permission first, then usage access on Lollipop and later. The
	 * lock toggles only when every check passes. For example, with overlay granted but usage
	 * access denied, the usage-access dialog is shown and nothing is toggled. Any exception is
	 * reported to Crashlytics.
	 */
	final void checkPermissionAndToggle(final View view,
			final int groupPosition, final int childPosition) {

		try {
			// overlay permission:
			if (!DeviceUtils.canDrawOverlays(getActivity())) {
				PermissionDialog dialog = new PermissionDialog(getActivity(),
						false) {
					@Override
					public void onTurnOn(Dialog dialog, boolean isUsageAccess) {
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:com.aw.applock.fingerprint.app.locker"));
						// Started from the activity with request code 6789, so the result is
						// delivered to the activity, not this fragment.
						getActivity().startActivityForResult(intent, 6789);
					}
				};
				dialog.show();

			}
			// usage access permission for lollipop+:
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppOpsManager appOps = (AppOpsManager) getActivity()
						.getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOps.checkOpNoThrow(
						AppOpsManager.OPSTR_GET_USAGE_STATS,
						android.os.Process.myUid(), getActivity()
								.getPackageName());
				if (mode != AppOpsManager.MODE_ALLOWED) {
					PermissionDialog dialog = new PermissionDialog(
							getActivity(), true) {
						@Override
						public void onTurnOn(Dialog dialog, boolean isUsageAccess) {
							Intent intent = new Intent(
									Settings.ACTION_USAGE_ACCESS_SETTINGS);

							if (intent.resolveActivity(getActivity()
									.getPackageManager()) != null) {
								startActivity(intent);
								// Shows the activity's overlay guide right after the usage access
								// settings screen is opened.
								getBaseActivity().showOverlayGuide();
							} else {
								// show a message when settings can't be opened:
								showToast(getString(R.string.txt_cant_open_usage_access));
							}
						}
					};
					dialog.show();
				} else {
					toggleAppLock(view, groupPosition, childPosition);
				}
			} else {
				toggleAppLock(view, groupPosition, childPosition);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * Unlike checkPermissionAndToggle, this path checks only usage access and never the overlay
	 * permission.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View view,
			final int groupPosition, final int childPosition, long rowId) {

		showToast("ON CLICK CHILD");
		// check PACKAGE_USAGE_STATS permission for lollipop+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppOpsManager appOps = (AppOpsManager) getActivity()
					.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
					getActivity().getPackageName());
			if (mode != AppOpsManager.MODE_ALLOWED) {
				// Declining with onNo leaves the dialog's callback empty, so the app's lock state
				// stays as it was.
				ConfirmDialog.create(getActivity(),
						new ConfirmDialog.ConfirmCallback() {

							@Override
							public void onYes(ConfirmDialog dialog) {
								// open usage access settings
								Intent s = new Intent(
										Settings.ACTION_USAGE_ACCESS_SETTINGS);
								// As in checkPermissionAndToggle, a device without this settings
								// screen gets a message instead.
								if (s.resolveActivity(getActivity().getPackageManager()) != null) {
									startActivity(s);
									getBaseActivity().showOverlayGuide();
								} else {
									showToast(getString(R.string.txt_cant_open_usage_access));
								}
							}

							@Override
							public void onNo(ConfirmDialog dialog) {
							}
						}).showMessage(
						null,
						getActivity().getString(R.string.usage_access_on_item));

			} else {
				toggleAppLock(view, groupPosition, childPosition);
			}
		} else {
			toggleAppLock(view, groupPosition, childPosition);
		}

		// Returning false tells the list view the click was not handled here.
		return false;
	}

}
