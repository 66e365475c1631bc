/*
 * Pages through media items, one full view per item, loading each image with GlideApp and
 * showing a video icon for video MIME types. Each page's key object is its inflated layout, which
 * is why isViewFromObject compares the view to it and destroyItem removes it directly. No pager
 * state is saved or restored.
 */
package org.aw.locker.ui.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aw.applock.fingerprint.app.locker.R;

import java.util.List;

import org.aw.locker.ui.gallery.GlideApp;
import org.aw.locker.ui.gallery.MediaStoreData;

public class MediaPagerAdapter extends PagerAdapter {

  private Context context;
  private LayoutInflater inflater;

  private List<MediaStoreData> items;

  public MediaPagerAdapter(Context context, List<MediaStoreData> items) {
    this.context = context;
    this.items = items;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object instantiateItem(ViewGroup view, int position) {
    View imageLayout = inflater.inflate(R.layout.pager_image_layout, view, false);
    MediaStoreData itemData = items.get(position);
    assert imageLayout != null;
    ImageView videoIcon = imageLayout.findViewById(R.id.iconVideo);
    ImageView imageView = imageLayout.findViewById(R.id.image);
    GlideApp.with(context)
            .load(itemData.getUri())
            .fitCenter()
            .into(imageView);
    // Any MIME type containing "video", such as "video/mp4", shows the video icon; null data or a
    // null type hides it.
    if (itemData != null && itemData.getMimeType() != null && itemData.getMimeType().contains("video")) {
      videoIcon.setVisibility(View.VISIBLE);
    } else {
      videoIcon.setVisibility(View.GONE);
    }
    // Added at index 0 of the container and returned as the page's key.
    view.addView(imageLayout, 0);
    return imageLayout;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  /**
   * Returning null here, together with an empty restoreState, means pages are always rebuilt from
   * items.
   */
  @Override
  public Parcelable saveState() {
    return null;
  }
}
