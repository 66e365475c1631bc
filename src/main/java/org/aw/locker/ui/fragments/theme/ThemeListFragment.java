/*
 * Loads the theme catalogue from Firebase Realtime Database into a list and opens a
 * ThemeFolderFragment for the tapped theme. initView starts the load only when DeviceUtils reports
 * a network connection and otherwise shows a toast. The database callback fills lvThemes with a
 * ThemeListAdapter and hides progressBar. onItemClick reads the chosen ThemeObject back from that
 * adapter and passes it on in a Bundle under "theme". Separately, includesForDownloadFiles
 * downloads one file from Firebase Storage into the cache directory and shows it in an ImageView.
 */
package org.aw.locker.ui.fragments.theme;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import org.aw.locker.ui.fragments.VaultBaseFragment;
import org.aw.locker.util.DeviceUtils;

import java.io.File;
import java.util.List;

public class ThemeListFragment extends VaultBaseFragment implements AdapterView.OnItemClickListener {

    private ListView lvThemes;
    private ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_feature_layout, container, false);
        initView(root);
        return root;
    }

    private void initView(View root) {
        FirebaseStorage.getInstance();
        // Without a connection the list stays empty and the progress bar stays visible, because
        // only the database callbacks hide it.
        if (DeviceUtils.isNetworkConnected(getActivity())) {
            // This call only registers a listener. Its callbacks arrive later on the main thread,
            // after the lines below have bound lvThemes and progressBar.
            loadThemeCatalogue();
        }else{
            showToast(getString(R.string.txt_internet_connection));
        }
        lvThemes = root.findViewById(R.id.lvThemes);
        progressBar = root.findViewById(R.id.iconThemeLoading);
        ImageView btnBack = root.findViewById(R.id.btnBackTheme);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackFromChild();
            }
        });
    }

    @Override
    public void onBackPress() {
        onBackFromChild();
    }

    void loadThemeCatalogue() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // A listener added with addValueEventListener on the root stays attached, so any later
        // change anywhere under the root calls onDataChange again and replaces the adapter.
        database.getReference().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The anonymous GenericTypeIndicator subclass keeps the List<ThemeObject> element
                // type past erasure, so Firebase can map each entry of the "data" child onto
                // ThemeObject's public fields.
                GenericTypeIndicator<List<ThemeObject>> t = new GenericTypeIndicator<List<ThemeObject>>() {
                };
                // If there is no "data" child, getValue returns null and the adapter receives a
                // null list.
                List<ThemeObject> data = dataSnapshot.child("data").getValue(t);
                ThemeListAdapter listAdapter = new ThemeListAdapter(getActivity(), data);
                lvThemes.setAdapter(listAdapter);
                lvThemes.setOnItemClickListener(ThemeListFragment.this);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or denied read is only logged: the list keeps whatever it showed
                // before, and the spinner is hidden.
                Log.w("==========", "Failed to read value.", databaseError.toException());
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void includesForDownloadFiles(FirebaseStorage storage, ImageView mImageView) {
        StorageReference httpsReference = storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com").child("animals/bugs/bg_lock.png");

        try {
            // Downloads go into a FIREBASE subdirectory of the app cache, which is created on
            // first use.
            File cacheFile = new File(getActivity().getCacheDir(), "FIREBASE");
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
            // The same file name is used every time, so each download overwrites the previous
            // file.
            final File localFile = new File(cacheFile, "abc.png");
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Downloading...");
            // The dialog is dismissed in both the success listener and the failure listener, the
            // two ways the task can end.
            progressDialog.show();

            httpsReference.getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Local temp file has been created
                            showToast("SUCCESS");
                            progressDialog.dismiss();
                            // The success callback runs once the file has been fully written, so
                            // decoding it here reads the complete image.
                            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                            mImageView.setImageBitmap(bitmap);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle any errors
                            showToast("ERROR");
                            progressDialog.dismiss();
                            exception.printStackTrace();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        }
                    });
        } catch (Exception e) {
            // The try block only covers setting up the task; download errors arrive through the
            // failure listener instead.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ThemeListAdapter themeListAdapter = (ThemeListAdapter) parent.getAdapter();
        Bundle args = new Bundle();
        // The object is stored as Serializable under "theme", the key that
        // ThemeFolderFragment.onCreate reads.
        args.putSerializable("theme", themeListAdapter.getThemeOBJList().get(position));

        openFragment(getFragmentManager(), R.id.container, ThemeFolderFragment.class, args, true);
    }
}
