package org.aw.locker.ui.gallery;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

/**
 * Scroll listener of the media grid that hands the scrolling to Glide's RecyclerViewPreloader,
 * which loads the thumbnails of the next maxPreload items ahead of time.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {
  private final RecyclerViewPreloader<MediaStoreData> preloader;

  public EndlessScrollListener(GlideRequests controller,
      ListPreloader.PreloadModelProvider<MediaStoreData> modelProvider,
      ListPreloader.PreloadSizeProvider<MediaStoreData> sizeProvider, int maxPreload) {
    preloader = new RecyclerViewPreloader<>(controller, modelProvider, sizeProvider, maxPreload);
  }

  @Override
  public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
    preloader.onScrolled(recyclerView, dx, dy);
  }
}
