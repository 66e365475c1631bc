/*
 * Shows the device's photos and videos in a two-column grid. onCreateView sets up the grid.
 * onActivityCreated starts the loader, and each onLoadFinished builds a new adapter over the
 * delivered list and adds a preloading scroll listener. The adapter is made with openOnClick
 * false, so taps toggle selection, but its click and selection callbacks are empty here.
 */
package org.aw.locker.ui.gallery;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.List;

/**
 * Shows the device's photos and videos in a grid, loaded by MediaStoreDataLoader.
 */
public class MediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {
  private RecyclerView recyclerView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.recycler_view, container, false);
    // The shared layout's button is hidden because this screen has no action for it.
    root.findViewById(R.id.btnExecute).setVisibility(View.GONE);
    recyclerView = root.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    // Tells RecyclerView that changes to its items do not change its own size.
    recyclerView.setHasFixedSize(true);
    return root;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // With a fixed id, an existing loader is reused, and its cached list can arrive without a new
    // query.
    getLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
  }

  @NonNull
  @Override
  public Loader<List<MediaStoreData>> onCreateLoader(int id, @Nullable Bundle args) {
    return new MediaStoreDataLoader(getActivity());
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
    GlideRequests controller = GlideApp.with(this);
    // A new adapter is made for each delivered list, so any earlier selection is dropped.
    MediaGridAdapter adapter = new MediaGridAdapter(getActivity(), data, controller, false) {
      @Override
      public void onMediaClick(List<MediaStoreData> data, int pos) {
      }

      @Override
      public void onSelectionChanged(int selectedCount) {
      }
    };
    recyclerView.setAdapter(adapter);
    // The adapter serves both as model provider and as size provider. Glide preloads the three
    // items beyond those on screen in the scroll direction.
    recyclerView.addOnScrollListener(new EndlessScrollListener(controller, adapter, adapter, 3));
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<MediaStoreData>> loader) {
  }
}
