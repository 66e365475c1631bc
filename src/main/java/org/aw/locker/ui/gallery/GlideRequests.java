/*
 * Request manager whose builders are GlideRequest and whose options are always GlideOptions. as()
 * is the only place here that creates a builder. The casts in asDrawable and load rely on
 * RequestManager building through as(). setRequestOptions converts any plain options it is given,
 * so builders made later start from GlideOptions.
 */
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
 * The app's request manager: hands out GlideRequest builders that carry GlideOptions.
 * Glide creates it through GeneratedAppGlideModuleImpl's request manager factory.
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @CheckResult
  @NonNull
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // The builder gets this manager, so its loads follow the lifecycle this manager was created
    // with.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      // A plain RequestOptions is copied into a new GlideOptions through apply. The builder's
      // options() then finds that type and skips its own conversion.
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
