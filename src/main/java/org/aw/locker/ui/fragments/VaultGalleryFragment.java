/*
 * Shows a two-column grid that switches between the vault's decrypted media in the cache DCIM2
 * folder and the device albums from a MediaStoreDataLoader. The action button flips vaultMode.
 * From false, it shows the albums, or a wait dialog until the loader delivers them. From true, it
 * runs MediaEncryptTask on the selected album items and then reloads the vault grid. The loader
 * starts in onCreate only when storage access is granted, and is restarted in
 * onRequestPermissionsResultExpand after a grant. onMediaLoaded stores the albums and shows them
 * if the wait dialog is up.
 */
package org.aw.locker.ui.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aw.locker.ui.gallery.EndlessScrollListener;
import org.aw.locker.ui.gallery.GlideRequests;
import org.aw.locker.ui.gallery.GlideApp;
import org.aw.locker.ui.gallery.MediaGridAdapter;
import org.aw.locker.ui.gallery.MediaStoreData;
import org.aw.locker.ui.gallery.MediaStoreDataLoader;

public class VaultGalleryFragment extends VaultBaseFragment implements LoaderManager.LoaderCallbacks {
    private RecyclerView recyclerView;
    ImageView actionButton;
    private MediaGridAdapter adapter;
    public boolean pendingLoad = false;
    private GlideRequests glideRequests;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast; the only loader created here is MediaStoreDataLoader, and its result is
        // taken as the album list.
        onMediaLoaded(loader, (List<MediaStoreData>)data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without permission the loader is not started here; onRequestPermissionsResultExpand
        // starts it once access is granted.
        if (hasStoragePermission() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            getLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        // Two columns; setHasFixedSize tells RecyclerView that adapter changes never change its
        // own size.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setHasFixedSize(true);
        initViews(root);
        return root;
    }

    private TextView titleText;


    /**
     * Rebuilds the adapter from the DCIM2 cache folder. Each call replaces the RecyclerView's scroll
     * listener with one for the new adapter.
     */
    private void loadVaultMedia() {
        // Cleared so a later album request shows the albums instead of reloading the vault.
        loadedOnce = false;
        titleText.setText(getString(R.string.txt_gallery_vault));
        // getAllFileName creates DCIM2 if absent, so a fresh install gives an empty grid; items
        // follow listFiles order.
        List<String> encrypts = getAllFileName(DE_FOLDER_NAME);
        mediaList = new ArrayList<>();
        for(int i = 0; i < encrypts.size(); i++) {
            mediaList.add(new MediaStoreData(getActivity(),  Uri.fromFile(new File(getCacheDirPath(DE_FOLDER_NAME) + File.separator + encrypts.get(i))), encrypts.get(i)));

        }
        adapter = new MediaGridAdapter(getActivity(), mediaList, glideRequests, true) {

            @Override
            public void onMediaClick(List<MediaStoreData> data, int pos) {
                if (getMainActivity() != null) {
                    Log.e("====data of adapter: ",data != null ? ""+data.size() : " Null");
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("data", (ArrayList<MediaStoreData>) data);
                    b.putInt("pos", pos);
                    // Opens screen type 8 with the whole list and the tapped position; the cast
                    // needs the adapter to pass an ArrayList.
                    getMainActivity().openFragmentForType(8, b);
                }
            }

            @Override
            public void onSelectionChanged(int selectedCount) {
            }

        };
        EndlessScrollListener scrollListener = new EndlessScrollListener(glideRequests, adapter, adapter, 3);
        // Clearing first leaves only one scroll listener, bound to the adapter being set.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
    }
    /**
     * Wait dialog shown when albums are requested before the loader delivers; onMediaLoaded shows
     * the albums only while it is showing.
     */
    ProgressDialog progressDialog;

    private void initViews(View v) {
        // The static MainFragment.pendingMediaTab flag triggers the permission prompt when this
        // view is built.
        if (MainFragment.pendingMediaTab) {
            checkPermissionOrRequest();
        }
        glideRequests = GlideApp.with(this);
        titleText = v.findViewById(R.id.txtTitle);
        // glideRequests and titleText must be set before this call, since loadVaultMedia uses
        // both.
        loadVaultMedia();

        actionButton = v.findViewById(R.id.btnExecute);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // vaultMode true means the albums were requested on the previous click, so this
                // click encrypts the current selection.
                if (vaultMode) {

                    // The selection comes from the adapter currently set; the task uses each key
                    // to find the item again when deleting its source.
                    Map<Integer, MediaStoreData> encryptFiles = adapter.getSelectedItems();

                    MediaEncryptTask encryptTask = new MediaEncryptTask(getActivity(), encryptFiles, true) {
                        @Override
                        public void onTaskFinished() {
                            if (adapter != null) adapter.clearSelection();
                            loadVaultMedia();
                            actionButton.setImageResource(R.drawable.icon_n_add);
                        }
                    };

                    // Runs with no parameters; the task reads everything from the selection map.
                    encryptTask.execute(new String[0]);
                } else {


                    if (hasStoragePermission()) {
                        // Albums already delivered are shown at once; otherwise the wait dialog
                        // goes up and onMediaLoaded calls showAlbums later.
                        if (albumsLoaded) {
                            titleText.setText("Albums");
                            actionButton.setImageResource(R.drawable.icon_n_accept);

                            adapter = new MediaGridAdapter(getActivity(), albumList, glideRequests, false) {

                                @Override
                                public void onSelectionChanged(int selectedCount) {
                                    if (selectedCount > 0) {
                                        actionButton.setImageResource(R.drawable.icon_n_accept);
                                        loadedOnce = false;
                                    } else {
                                        actionButton.setImageResource(R.drawable.icon_n_accept);
                                        loadedOnce = true;
                                    }
                                }

                                @Override
                                public void onMediaClick(List<MediaStoreData> data, int pos) {

                                }
                            };
                            // While loadedOnce is true this reloads the vault view instead of
                            // placing the album grid.
                            if (loadedOnce) {
                                loadVaultMedia();
                            } else {
                                loadedOnce = true;
                                EndlessScrollListener scrollListener = new EndlessScrollListener(glideRequests, adapter, adapter, 3);
                                recyclerView.clearOnScrollListeners();
                                recyclerView.addOnScrollListener(scrollListener);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.txt_gallery_loading));
                            progressDialog.show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.txt_need_allow_storage_permission), Toast.LENGTH_LONG).show();
                        // Returns before the toggle, so vaultMode stays false and the next click
                        // checks permission again.
                        return;
                    }
                }
                // Also flips after the wait dialog is shown, so the first click after the albums
                // arrive encrypts the selection.
                vaultMode = !vaultMode;
            }
        });
    }

    /**
     * Called from onMediaLoaded while the wait dialog is up; it repeats the album branch of the
     * click handler, including reloading the vault instead when loadedOnce is true.
     */
    private void showAlbums() {
        titleText.setText("Albums");
        actionButton.setImageResource(R.drawable.icon_n_accept);

        adapter = new MediaGridAdapter(getActivity(), albumList, glideRequests, false) {

            @Override
            public void onSelectionChanged(int selectedCount) {
                if (selectedCount > 0) {
                    actionButton.setImageResource(R.drawable.icon_n_accept);
                    // A non-empty selection clears loadedOnce and an empty one sets it.
                    loadedOnce = false;
                } else {
                    actionButton.setImageResource(R.drawable.icon_n_accept);
                    loadedOnce = true;
                }
            }

            @Override
            public void onMediaClick(List<MediaStoreData> data, int pos) {

            }
        };
        if (loadedOnce) {
            loadVaultMedia();
        } else {
            loadedOnce = true;
            EndlessScrollListener scrollListener = new EndlessScrollListener(glideRequests, adapter, adapter, 3);
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Matched against the request code in onRequestPermissionsResultExpand.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 579;
    /**
     * false while the vault grid is the target, true once albums were requested; only clicks that
     * pass the permission check flip it.
     */
    boolean vaultMode = false;
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                REQUEST_STORAGE_PERMISSION);
    }

    public void checkPermissionOrRequest() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * Always true below API 23; otherwise true when either read or write storage permission is
     * granted.
     */
    private boolean hasStoragePermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }


    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new MediaStoreDataLoader(getActivity());
        } else if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return new MediaStoreDataLoader(getActivity());
        } else {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResultExpand(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResultExpand(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Destroying first discards any earlier loader, so initLoader calls
                    // onCreateLoader again instead of reusing the old one.
                    getLoaderManager().destroyLoader(R.id.loader_id_media_store_data);
                    getLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
                }
        }
    }

    /**
     * Cleared by loadVaultMedia and set when the album grid is put in place; while true, a request
     * to show albums reloads the vault instead.
     */
    boolean loadedOnce = false;
    /**
     * Set once the loader has delivered, after which the button shows albums without the wait
     * dialog.
     */
    boolean albumsLoaded = false;
    List<MediaStoreData> mediaList;
    List<MediaStoreData> albumList;

        /**
         * Keeps the latest loader result as the album list; the grid changes only if a click is
         * waiting on the dialog, otherwise the next click shows the albums.
         */
        public void onMediaLoaded(Loader<List<MediaStoreData>> loader, List<MediaStoreData> albums) {
            albumsLoaded = true;
            this.albumList = albums;
            if (progressDialog != null  && progressDialog.isShowing()) {
                showAlbums();
                progressDialog.dismiss();
            }
        }



    @Override
    public void onLoaderReset(Loader loader) {
    }
}
