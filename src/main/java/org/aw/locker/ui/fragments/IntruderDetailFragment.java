/*
 * Shows one intruder selfie file at full size under its date and time, formatted as in the list.
 * The file comes from the "path" argument, and the back button and the back key both pop this
 * screen off the back stack.
 */
package org.aw.locker.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * One intruder selfie shown large (drawer id 25), opened from IntruderSelfieFragment with the
 * picture's "path"; back returns to the list.
 */
public class IntruderDetailFragment extends VaultBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intruder_detail_fragment, container, false);
        File file = new File(getArguments() != null ? getArguments().getString("path", "") : "");
        ((TextView) root.findViewById(R.id.txtDetailTime)).setText(IntruderSelfieFragment.formatTime(getActivity(), file));
        // Glide loads the picture off the main thread and ties the request to this fragment's
        // lifecycle.
        Glide.with(this).load(file).into((ImageView) root.findViewById(R.id.imgSelfieDetail));
        root.findViewById(R.id.btnBackDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });
        return root;
    }

    @Override
    public void onBackPress() {
        // The list pushed this screen onto the back stack, so popping it returns there.
        getFragmentManager().popBackStack();
    }
}
