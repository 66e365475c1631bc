/*
 * Builds a single Glide load whose option calls write into a GlideOptions and return the same
 * builder. options() converts whatever options the base builder holds into GlideOptions. Each
 * setter stores the changed result back in requestOptions before returning this, so the builder
 * always keeps the options it last changed.
 */
package org.aw.locker.ui.gallery;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose option calls return this type, so options and load calls chain in any
 * order. The options live in a GlideOptions.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Options that are not yet GlideOptions are merged into a new GlideOptions through apply, so the
   * cast on return holds in both cases.
   */
  private GlideOptions options() {
    RequestOptions options = getMutableOptions();
    if (!(options instanceof GlideOptions)) {
      options = new GlideOptions().apply(options);
    }
    return (GlideOptions) options;
  }

  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // The assignment is needed because options() may have returned a new object that the builder
    // does not hold yet. Dropping it would lose the placeholder.
    requestOptions = options().placeholder(resourceId);
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    requestOptions = options().diskCacheStrategy(strategy);
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    requestOptions = options().skipMemoryCache(skip);
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> centerCrop() {
    requestOptions = options().centerCrop();
    return this;
  }

  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> fitCenter() {
    requestOptions = options().fitCenter();
    return this;
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
    // The cast holds because RequestBuilder.listener returns this builder, which is a
    // GlideRequest.
    return (GlideRequest<TranscodeType>) super.listener(listener);
  }
}
