package org.aw.locker.ui.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.ui.NavigationAdapter;
import org.aw.locker.ui.NavigationItem;

/**
 * The navigation drawer: lists NavigationAdapter's rows and hands a tapped row's id to the
 * hosting activity, which must implement NavigationListener.
 */
public class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface NavigationListener {
        /**
         * Returns true when the row opens a screen; that screen is then opened by
         * openPendingFragment once the drawer closes.
         */
        boolean onDrawerItemSelected(int id);

        void openPendingFragment();

        void onDefaultAction();

        void showShareDialog();

        void onRateRequested();
    }

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ListView drawerList;
    private NavigationAdapter menuAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(R.layout.navigation_drawer, container, false);
        drawerList.setOnItemClickListener(this);
        refreshDrawer();
        return drawerList;
    }

    /**
     * Called by the activity once its layout is set: fragmentId is this fragment's view, placed as
     * the drawer of drawerLayout. The action bar's home button opens and closes it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setHasOptionsMenu(true);
    }

    public NavigationAdapter getMenuAdapter() {
        return menuAdapter;
    }

    /**
     * Rebuilds the rows and their check boxes from the stored flags.
     */
    public void refreshDrawer() {
        if (getActivity() == null || drawerList == null) {
            return;
        }
        menuAdapter = new NavigationAdapter(getActivity());
        drawerList.setAdapter(menuAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        NavigationItem item = (NavigationItem) menuAdapter.getItem(position);
        NavigationListener listener = (NavigationListener) getActivity();
        if (item.id == 26 || item.id == 27) {
            // header rows
            listener.onDefaultAction();
            return;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (listener.onDrawerItemSelected(item.id)) {
            listener.openPendingFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
