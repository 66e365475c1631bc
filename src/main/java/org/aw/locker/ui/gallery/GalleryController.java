package org.aw.locker.ui.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request manager: hands out GalleryRequest builders that carry GalleryRequestOptions.
 * Glide creates it through GeneratedAppGlideModuleImpl's request manager factory.
 */
public class GalleryController extends RequestManager {

  public GalleryController(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @CheckResult
  @NonNull
  public <ResourceType> GalleryRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    return new GalleryRequest<>(glide, this, resourceClass, context);
  }

  @Override
  @CheckResult
  @NonNull
  public GalleryRequest<Drawable> asDrawable() {
    return (GalleryRequest<Drawable>) super.asDrawable();
  }

  @Override
  @CheckResult
  @NonNull
  public GalleryRequest<Drawable> load(@Nullable Uri uri) {
    return (GalleryRequest<Drawable>) super.load(uri);
  }

  @Override
  @CheckResult
  @NonNull
  public GalleryRequest<Drawable> load(@Nullable Object model) {
    return (GalleryRequest<Drawable>) super.load(model);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    if (toSet instanceof GalleryRequestOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GalleryRequestOptions().apply(toSet));
    }
  }
}
