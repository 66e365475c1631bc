/*
 * Glide configuration, picked up through the @GlideModule annotation, that lets Glide load a
 * Firebase Storage StorageReference as an InputStream through FirebaseUI's FirebaseImageLoader.
 */
package org.aw.locker.ui.gallery;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

@GlideModule
public final class GalleryModule extends AppGlideModule {
  @Override public void registerComponents(Context context, Glide glide, Registry registry) {
    // append places this loader after any loaders already registered for these types instead of
    // replacing them.
    registry.append(StorageReference.class, InputStream.class, new com.firebase.ui.storage.images.FirebaseImageLoader.Factory());
  }
}
