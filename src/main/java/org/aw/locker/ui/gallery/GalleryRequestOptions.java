package org.aw.locker.ui.gallery;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose setters return this type, so that calls can be chained.
 */
public final class GalleryRequestOptions extends RequestOptions implements Cloneable {

  /**
   * Each override narrows the return type, so chained calls keep GalleryRequestOptions. The casts
   * hold because RequestOptions setters return this instance, which is a GalleryRequestOptions.
   */
  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
    return (GalleryRequestOptions) super.sizeMultiplier(multiplier);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions onlyRetrieveFromCache(boolean value) {
    return (GalleryRequestOptions) super.onlyRetrieveFromCache(value);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GalleryRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions priority(@NonNull Priority priority) {
    return (GalleryRequestOptions) super.priority(priority);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions placeholder(@DrawableRes int resourceId) {
    return (GalleryRequestOptions) super.placeholder(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions error(@DrawableRes int resourceId) {
    return (GalleryRequestOptions) super.error(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions skipMemoryCache(boolean value) {
    return (GalleryRequestOptions) super.skipMemoryCache(value);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions override(int width, int height) {
    return (GalleryRequestOptions) super.override(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions signature(@NonNull Key signature) {
    return (GalleryRequestOptions) super.signature(signature);
  }

  /**
   * Clone keeps the runtime class, so the cast holds for copies as well.
   */
  @Override
  @CheckResult
  public final GalleryRequestOptions clone() {
    return (GalleryRequestOptions) super.clone();
  }

  @Override
  @CheckResult
  @NonNull
  public final <T> GalleryRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
    return (GalleryRequestOptions) super.set(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions decode(@NonNull Class<?> resourceClass) {
    return (GalleryRequestOptions) super.decode(resourceClass);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GalleryRequestOptions) super.downsample(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions centerCrop() {
    return (GalleryRequestOptions) super.centerCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions fitCenter() {
    return (GalleryRequestOptions) super.fitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions centerInside() {
    return (GalleryRequestOptions) super.centerInside();
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions circleCrop() {
    return (GalleryRequestOptions) super.circleCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (GalleryRequestOptions) super.transform(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public final GalleryRequestOptions apply(@NonNull RequestOptions options) {
    // Merges the given options into this instance; the result is still this subclass.
    return (GalleryRequestOptions) super.apply(options);
  }

  @Override
  @NonNull
  public final GalleryRequestOptions lock() {
    return (GalleryRequestOptions) super.lock();
  }

  @Override
  @NonNull
  public final GalleryRequestOptions autoClone() {
    return (GalleryRequestOptions) super.autoClone();
  }
}
