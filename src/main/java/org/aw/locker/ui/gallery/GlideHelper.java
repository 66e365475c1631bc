package org.aw.locker.ui.gallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Returns Glide's request managers as the app's GalleryController type.
 */
public final class GlideHelper {

  /**
   * @see Glide#with(Context)
   */
  @NonNull
  public static GalleryController with(@NonNull Context context) {
    // The cast holds only if Glide hands out GalleryController instances, which depends on the
    // generated module configuration; otherwise it throws ClassCastException.
    return (GalleryController) Glide.with(context);
  }

  /**
   * @see Glide#with(FragmentActivity)
   */
  @NonNull
  public static GalleryController with(@NonNull FragmentActivity activity) {
    return (GalleryController) Glide.with(activity);
  }

  /**
   * @see Glide#with(Fragment)
   */
  @NonNull
  public static GalleryController with(@NonNull Fragment fragment) {
    return (GalleryController) Glide.with(fragment);
  }
}
