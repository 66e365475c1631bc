/*
 * Passes each Glide setup hook (options, component registration and the manifest parsing switch)
 * to one GalleryModule, and gives Glide a factory so that each RequestManager it builds is a
 * GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import org.aw.locker.ui.gallery.GlideRequests;
import org.aw.locker.ui.gallery.GalleryModule;

/**
 * The registration Glide looks up by name at startup (normally written by Glide's annotation
 * processor): runs the app's GalleryModule and makes Glide.with(..) hand out GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Made once per instance, so all three hooks talk to the same module object.
   */
  private final GalleryModule appGlideModule = new GalleryModule();

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    // An empty set excludes no module class.
    return Collections.emptySet();
  }

  @NonNull
  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // A new factory is made on each call, and each build call makes a new GlideRequests from the
    // Glide instance, lifecycle, tree node and context it is given.
    return new RequestManagerRetriever.RequestManagerFactory() {
      @NonNull
      @Override
      public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
          @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        return new GlideRequests(glide, lifecycle, treeNode, context);
      }
    };
  }
}
