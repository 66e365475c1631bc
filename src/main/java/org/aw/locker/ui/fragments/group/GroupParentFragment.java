/*
 * Keeps toolbar state for the group screens and switches the shared child container between the
 * list and the setup screen. initViews places the list first. openGroupSetup swaps in
 * SetupGroupFragment, with the chosen group (or null) under the "groupOBJ" key. acceptMode decides
 * whether the create button starts a new setup or finishes the current one, and editMode toggles
 * the list's edit state. The list's onResume points currentFragment back at the list and restores
 * the controls.
 */
package org.aw.locker.ui.fragments.group;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.base.BaseActivity;
import org.aw.locker.ui.fragments.VaultBaseFragment;

/**
 * Hosts either the group list or the setup screen in one container and routes its toolbar buttons
 * to whichever one currentFragment holds.
 */
public class GroupParentFragment extends VaultBaseFragment implements View.OnClickListener {
    private TextView titleView;
    /**
     * Package-visible so GroupListFragment.onResume can point it back at the list; each click
     * branch checks its type before casting.
     */
    Fragment currentFragment;
    private TextView editButton;
    private ImageView createButton;
    private LinearLayout searchButton;
    /**
     * While false, create clicks open an empty setup; while true, they finish the setup screen
     * that is showing.
     */
    private boolean acceptMode = false;
    boolean editMode = false;
    private ImageView backButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_lock_parent_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // replaceFragment returns the fragment it placed. Without a BaseActivity this stays
            // null, and the edit and search buttons then do nothing.
            currentFragment = activity.replaceFragment(getChildFragmentManager(), R.id.lockTimeContainer, GroupListFragment.class, new Bundle(), true);
        }
        //title
        titleView = view.findViewById(R.id.txtTitleAutoLock);

        //edit button
        editButton = view.findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.btnGroupBack);
        backButton.setOnClickListener(this);

        //create
        createButton = view.findViewById(R.id.btnCreateGroup);
        createButton.setOnClickListener(this);

        //search button
        searchButton = view.findViewById(R.id.btnSearchGroupApp);
        searchButton.setOnClickListener(this);

        // Tapping the area around the create icon is handled by the same switch case as the icon
        // itself.
        LinearLayout parent = view.findViewById(R.id.parentOfCreate);
        parent.setOnClickListener(this);
    }

    /**
     * Only updates the flag, the button label and the title; it does not pass the mode on to the
     * list adapter.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        editButton.setText(getString(editMode ? R.string.txt_cancel : R.string.txt_edit));

        titleView.setText(getString(R.string.txt_group));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCreateGroup:
            case R.id.parentOfCreate:
                // In list mode this opens setup for a new group. In accept mode it finishes the
                // setup only when setup is the current fragment.
                if(acceptMode == false) {
                    openGroupSetup(null);
                }else {
                    if (currentFragment != null && currentFragment instanceof SetupGroupFragment) {
                        ((SetupGroupFragment) currentFragment).finishGroup();
                    }
                }
                break;
            case R.id.btnEdit:
                if (currentFragment != null && currentFragment instanceof GroupListFragment) {
                    // Edit mode toggles only when the list has at least one group; otherwise a
                    // toast is shown and the mode is left unchanged.
                    if(((GroupListFragment) currentFragment).getGroupCount() > 0) {
                        editMode = editMode? false : true;
                        editButton.setText(getString(editMode ? R.string.txt_cancel : R.string.txt_edit));
                        ((GroupListFragment) currentFragment).setEditMode(editMode);
                    }else {
                        showToast(getString(R.string.txt_group_empty));
                    }
                }
                break;
            case R.id.btnGroupBack:
                handleBack();
                break;
            case R.id.btnSearchGroupApp:
                    if (currentFragment != null && currentFragment instanceof SetupGroupFragment) {
                        ((SetupGroupFragment) currentFragment).setSearchMode(true);
                    }
                break;
        }
    }

    public void setAcceptMode(boolean isAccept) {
        acceptMode = isAccept;
        // The create button is made visible in both modes; only its icon depends on acceptMode.
        createButton.setVisibility(View.VISIBLE);
        //create
        if(acceptMode){
            createButton.setImageResource(R.drawable.icon_group_acceptlock);
        }else{
            createButton.setImageResource(R.drawable.icon_group_create);
        }
    }

    public void hideCreateButton() {
        createButton.setVisibility(View.GONE);
    }

    public void openGroupSetup(Group selectedGroup) {
        titleView.setText(getString(R.string.txt_setup_group));
        this.editButton.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);

        Bundle bundle = new Bundle();
        // A null group is stored as-is, which the setup screen receives when a new group is being
        // created.
        bundle.putSerializable("groupOBJ",selectedGroup);
        // Replacing currentFragment switches every button to the setup screen until the list
        // resumes.
        currentFragment = replaceFragment(getChildFragmentManager(), R.id.lockTimeContainer, SetupGroupFragment.class, bundle, true);
    }

    public void setControlsVisible(boolean show) {
        editButton.setVisibility(show ? View.VISIBLE : View.GONE);
        createButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void closeScreen() {
        if (getMainActivity() != null) {
            // Sets screen type 1 on the main activity before leaving, then pops the activity's
            // manager rather than this fragment's child manager.
            getMainActivity().setScreenType(1);
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        }
    }

    @Override
    public void onBackPress() {
        handleBack();
    }

    void handleBack() {
        // Back is handled by the setup screen while it is current; from the list it closes the
        // whole group screen.
        if (currentFragment != null && currentFragment instanceof SetupGroupFragment) {
            SetupGroupFragment fragment = (SetupGroupFragment) currentFragment;
            fragment.onBackPress();
        }else {
            closeScreen();
        }
    }
}
