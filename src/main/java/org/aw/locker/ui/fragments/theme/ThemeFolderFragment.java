/*
 * Shows the packs of one theme in a grid, starts a download screen for the chosen pack, and offers
 * a rating dialog when that screen reports success. onCreate reads the ThemeObject that
 * ThemeListFragment.onItemClick puts under "theme". initView then uses that object's name for the
 * title and hands the object to a ThemePackAdapter. Picking a pack starts DownloadSourceActivity
 * for a result with request code 333, and onActivityResult checks for that code with RESULT_OK
 * before calling onShowRateDialog. Both the back button and the back key leave through
 * onBackFromChild.
 */
package org.aw.locker.ui.fragments.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;

import org.aw.locker.ui.dialog.RateUsDialog;
import org.aw.locker.ui.fragments.VaultBaseFragment;
import org.aw.locker.util.PrefUtils;

public class ThemeFolderFragment extends VaultBaseFragment {

    /**
     * Theme whose packs are shown. It is set in onCreate and read by initView, so it has to be in
     * place before onCreateView runs.
     */
    ThemeObject themeOBJ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The key matches the one ThemeListFragment.onItemClick writes; without that entry
        // themeOBJ stays null.
        if (args.containsKey("theme")) {
            themeOBJ = (ThemeObject) args.getSerializable("theme");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_folder_fragment, container, false);
        initView(root);
        return root;
    }

    private void initView(View root) {
        ImageView btnBack = root.findViewById(R.id.btnBackFolderTheme);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackFromChild();
            }
        });

        TextView txtTitle = root.findViewById(R.id.txtFolderTitle);
        txtTitle.setText(themeOBJ.name);
        GridView gridView = root.findViewById(R.id.gridThemeFolder);
        // The anonymous subclass lets the adapter report a picked pack through onThemeDetail, and
        // this fragment turns that into an activity launch.
        ThemePackAdapter packAdapter = new ThemePackAdapter(getActivity(), themeOBJ) {
            @Override
            public void onThemeDetail(ThemePack pack, String folderName) {
                Intent intent = new Intent(getActivity(), DownloadSourceActivity.class);
                intent.putExtra("packOBJ", pack);
                intent.putExtra("folderName", folderName);
                // 333 is the request code that onActivityResult compares against, so the two
                // values must stay equal.
                startActivityForResult(intent, 333);
            }
        };
        gridView.setAdapter(packAdapter);
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        onBackFromChild();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the download screen leads to the rating prompt; a cancel
        // or any other request code does nothing.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK){
            onShowRateDialog();
        }
    }

    void onShowRateDialog(){
        // The dialog appears only while this boolean preference is false, and both of its buttons
        // only dismiss it.
        boolean isRated = PrefUtils.getInstance(getActivity()).getBoolean("9xx18012018");
        if (!isRated) {
            RateUsDialog dialog = new RateUsDialog(getActivity()) {
                @Override
                public void onNoThank(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onRateFiveStar(Dialog dialog) {
                    dialog.dismiss();
                }
            };
            dialog.show();
        }
    }
}
