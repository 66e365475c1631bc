/*
 * Binds MediaStore items to square thumbnail cells and supplies Glide's preloader with the same
 * requests. One centerCrop builder is made in the constructor and cloned for every bind and every
 * preload, so the two kinds of request match. The selected map is shared by the click listener,
 * which changes it, and by onBindViewHolder, which reads it to show the check icon.
 */
package org.aw.locker.ui.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Square grid of media thumbnails, two to a row. With openOnClick a tap hands the list and the
 * position to onMediaClick; otherwise a tap toggles the item's selection and reports the count.
 */
public abstract class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.ViewHolder>
    implements ListPreloader.PreloadModelProvider<MediaStoreData>, ListPreloader.PreloadSizeProvider<MediaStoreData> {

  private final List<MediaStoreData> data;
  private final boolean openOnClick;
  private final int itemSize;
  private final RequestBuilder<Drawable> requestBuilder;
  /**
   * Keyed by adapter position. The map is returned as is from getSelectedItems, so callers see
   * later changes.
   */
  private final Map<Integer, MediaStoreData> selected = new HashMap<>();

  public MediaGridAdapter(Context context, List<MediaStoreData> data, GlideRequests controller, boolean openOnClick) {
    this.data = data;
    this.openOnClick = openOnClick;
    // Half the screen width matches the grid's two columns. A screen 1080 px wide gives 540 px
    // cells.
    this.itemSize = context.getResources().getDisplayMetrics().widthPixels / 2;
    // centerCrop fills the square cell and cuts off what lies outside it.
    this.requestBuilder = controller.asDrawable().centerCrop();
  }

  public abstract void onMediaClick(List<MediaStoreData> data, int pos);

  public abstract void onSelectionChanged(int selectedCount);

  public Map<Integer, MediaStoreData> getSelectedItems() {
    return selected;
  }

  public void clearSelection() {
    selected.clear();
    // Redraws every row so that no check icon is left on screen.
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_grid_item, parent, false);
    // Setting the height to itemSize makes each cell square, since the grid gives it about half
    // the width.
    view.getLayoutParams().height = itemSize;
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
    MediaStoreData item = data.get(position);
    // The clone keeps the shared builder unchanged by load(). Loading into the same ImageView
    // replaces any earlier Glide request on that view when the cell is recycled.
    requestBuilder.clone().load(item.getUri()).into(holder.image);
    holder.videoIcon.setVisibility(item.isVideo() || item.isVideoMimeType() ? View.VISIBLE : View.GONE);
    holder.checkIcon.setVisibility(selected.containsKey(position) ? View.VISIBLE : View.GONE);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time, because the holder may have moved or been rebound
        // since it was bound. NO_POSITION means it no longer maps to an item.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        if (openOnClick) {
          onMediaClick(data, pos);
          return;
        }
        // A tap toggles the item. If remove finds nothing, the item was not selected, so it is
        // added; tapping position 4 twice selects it and then clears it.
        if (selected.remove(pos) == null) {
          selected.put(pos, data.get(pos));
        }
        notifyItemChanged(pos);
        onSelectionChanged(selected.size());
      }
    });
  }

  @Override
  public int getItemCount() {
    // A null list shows an empty grid instead of throwing.
    return data == null ? 0 : data.size();
  }

  @NonNull
  @Override
  public List<MediaStoreData> getPreloadItems(int position) {
    // A listener left on the grid from an earlier adapter asks with the new adapter's positions.
    return position < getItemCount() ? Collections.singletonList(data.get(position)) : Collections.<MediaStoreData>emptyList();
  }

  @Override
  public RequestBuilder<Drawable> getPreloadRequestBuilder(@NonNull MediaStoreData item) {
    return requestBuilder.clone().load(item.getUri());
  }

  @Override
  public int[] getPreloadSize(@NonNull MediaStoreData item, int adapterPosition, int perItemPosition) {
    // Width and height are both itemSize, the same square size that onCreateViewHolder gives the
    // cells.
    return new int[] { itemSize, itemSize };
  }

  static final class ViewHolder extends RecyclerView.ViewHolder {
    final ImageView image;
    final ImageView videoIcon;
    final ImageView checkIcon;

    ViewHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.image);
      videoIcon = itemView.findViewById(R.id.iconVideo);
      checkIcon = itemView.findViewById(R.id.iconSelected);
    }
  }
}
