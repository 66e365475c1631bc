/*
 * Wraps Glide's RequestOptions so that every setter, merge, copy and lock call hands back a
 * GlideOptions instead of the base type. Each override only calls the same method on
 * RequestOptions and casts its result; none changes what the option does. GlideRequest and
 * GlideRequests depend on this, because they keep their options as GlideOptions and cast them back
 * after each change.
 */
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
public final class GlideOptions extends RequestOptions implements Cloneable {

  /**
   * Each override narrows the return type, so chained calls keep GlideOptions. The casts
   * hold because RequestOptions setters return this instance, which is a GlideOptions.
   */
  @Override
  @CheckResult
  @NonNull
  public final GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
    // The annotation limits the multiplier to 0 to 1 of the target's size, so 0.5 on a 200 by 200
    // target loads a 100 by 100 image.
    return (GlideOptions) super.sizeMultiplier(multiplier);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions onlyRetrieveFromCache(boolean value) {
    // With true, a load that finds nothing in Glide's caches fails rather than fetching from the
    // source.
    return (GlideOptions) super.onlyRetrieveFromCache(value);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    // The strategy decides whether the source data, the decoded result, both or neither go to the
    // disk cache.
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions priority(@NonNull Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions placeholder(@DrawableRes int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions error(@DrawableRes int resourceId) {
    return (GlideOptions) super.error(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions skipMemoryCache(boolean value) {
    return (GlideOptions) super.skipMemoryCache(value);
  }

  /**
   * Sets a fixed pixel size for the load in place of the target's measured size.
   */
  @Override
  @CheckResult
  @NonNull
  public final GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions signature(@NonNull Key signature) {
    return (GlideOptions) super.signature(signature);
  }

  /**
   * Clone keeps the runtime class, so the cast holds for copies as well.
   */
  @Override
  @CheckResult
  public final GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  @CheckResult
  @NonNull
  public final <T> GlideOptions set(@NonNull Option<T> option, @NonNull T value) {
    // The type parameter ties the value's type to the option's type, so a mismatched pair does not
    // compile.
    return (GlideOptions) super.set(option, value);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions decode(@NonNull Class<?> resourceClass) {
    // Sets the resource class that Glide decodes to.
    return (GlideOptions) super.decode(resourceClass);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  /**
   * Each of the four scaling calls below maps to a Bitmap transformation. Whether one replaces an
   * earlier one is decided by RequestOptions, not here.
   */
  @Override
  @CheckResult
  @NonNull
  public final GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions centerInside() {
    return (GlideOptions) super.centerInside();
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  /**
   * The transformation applies to Bitmap resources only.
   */
  @Override
  @CheckResult
  @NonNull
  public final GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public final GlideOptions apply(@NonNull RequestOptions options) {
    // Merges the given options into this instance; the result is still this subclass.
    return (GlideOptions) super.apply(options);
  }

  /**
   * After lock, Glide throws on any further change to this instance, so options that are shared
   * must be locked only once they are complete.
   */
  @Override
  @NonNull
  public final GlideOptions lock() {
    return (GlideOptions) super.lock();
  }

  /**
   * Like lock, except that a later change first makes a clone and changes the copy, so the locked
   * instance stays as it is.
   */
  @Override
  @NonNull
  public final GlideOptions autoClone() {
    return (GlideOptions) super.autoClone();
  }
}
