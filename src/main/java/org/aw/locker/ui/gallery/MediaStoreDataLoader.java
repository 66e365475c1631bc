/*
 * Loads the device's images and videos on a background thread and merges them into one list,
 * newest first. deliverResult keeps the last list. onStartLoading hands that list back at once and
 * loads again only if nothing is cached or MediaStore changed in the meantime. The content
 * observer is registered on the first start and removed in onReset, together with the cache.
 */
package org.aw.locker.ui.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the device's photos and videos from MediaStore, newest first, and again when MediaStore
 * changes while started.
 */
public class MediaStoreDataLoader extends AsyncTaskLoader<List<MediaStoreData>> {
  /**
   * query reads columns by index, so this order must stay as it is: id, path, name, MIME type,
   * date taken, date modified, then orientation at index 6.
   */
  private static final String[] IMAGE_PROJECTION = { MediaStore.Images.ImageColumns._ID,
      MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,
      MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN,
      MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.ORIENTATION };
  /**
   * This list has no seventh column, so query gives videos an orientation of 0.
   */
  private static final String[] VIDEO_PROJECTION = { MediaStore.Video.VideoColumns._ID,
      MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME,
      MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DATE_TAKEN,
      MediaStore.Video.VideoColumns.DATE_MODIFIED };

  private List<MediaStoreData> cached;
  private ForceLoadContentObserver observer;

  public MediaStoreDataLoader(Context context) {
    super(context);
  }

  @Override
  public List<MediaStoreData> loadInBackground() {
    List<MediaStoreData> data = new ArrayList<>();
    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, MediaStoreData.MediaType.IMAGE, data);
    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, MediaStoreData.MediaType.VIDEO, data);
    Collections.sort(data, new Comparator<MediaStoreData>() {
      @Override
      public int compare(MediaStoreData a, MediaStoreData b) {
        // b is compared before a, which puts dates in descending order: 200 comes before 100.
        // Long.compare also avoids the overflow that subtracting the two values could cause.
        return Long.compare(b.dateTaken, a.dateTaken);
      }
    });
    return data;
  }

  private void query(Uri contentUri, String[] projection, MediaStoreData.MediaType type, List<MediaStoreData> data) {
    // No selection and no sort order: every row is read, and sorting happens after the two tables
    // are merged.
    Cursor cursor = getContext().getContentResolver().query(contentUri, projection, null, null, null);
    // The resolver can return a null cursor. That table then adds nothing, and the other table
    // still loads.
    if (cursor == null) {
      return;
    }
    try {
      while (cursor.moveToNext()) {
        long id = cursor.getLong(0);
        data.add(new MediaStoreData(getContext(), id, ContentUris.withAppendedId(contentUri, id),
            cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4),
            cursor.getLong(5), projection.length > 6 ? cursor.getInt(6) : 0, type));
      }
    } finally {
      // The finally block closes the cursor even when reading a row throws.
      cursor.close();
    }
  }

  @Override
  public void deliverResult(List<MediaStoreData> data) {
    // The list is kept before it is delivered, so the next start can hand it back without a query.
    cached = data;
    super.deliverResult(data);
  }

  @Override
  protected void onStartLoading() {
    // The null check limits registration to once per loader, until onReset. With
    // notifyForDescendants set to true, changes to single items also reach the observer.
    if (observer == null) {
      observer = new ForceLoadContentObserver();
      ContentResolver resolver = getContext().getContentResolver();
      resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
      resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
    }
    if (cached != null) {
      deliverResult(cached);
    }
    // takeContentChanged reports a change that was seen while the loader was stopped. Without it,
    // a change made while stopped would show only after a reset.
    if (takeContentChanged() || cached == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    // Cancels the load in progress. The observer stays registered, so changes seen while stopped
    // are still recorded for the next start.
    cancelLoad();
  }

  @Override
  protected void onReset() {
    // Stops first so that no load delivers after the cache is cleared.
    onStopLoading();
    if (observer != null) {
      getContext().getContentResolver().unregisterContentObserver(observer);
      observer = null;
    }
    cached = null;
  }
}
