/*
 * Holds one media item from the device and carries it between components as a Parcelable. One
 * constructor fills every field from given values. The other takes only a URI and a name, resolves
 * the MIME type at once, and leaves the remaining fields at zero, empty or IMAGE. getFullPath and
 * getFileNameWithoutExtension fill their fields on first use by querying the content resolver
 * through the stored context. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package org.aw.locker.ui.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;

/**
 * One item of media stored on the device.
 */
public class MediaStoreData implements Parcelable {
  public enum MediaType {
    VIDEO, IMAGE
  }

  /**
   * Provider row id; it is 0 for objects built from a URI alone.
   */
  final long rowId;

  /** The content URI of the item. */
  final Uri uri;

  /**
   * The MIME type of the item.
   */
  final String mimeType;

  /**
   * The last modified time.
   */
  final long dateModified;

  final int orientation;

  /**
   * The full path to the file on disk, read from the {@code _data} column when missing.
   */
  private String fullPath;

  /**
   * The display name for the file, read from the {@code _display_name} column when missing.
   */
  private String fileName;

  /**
   * The type of this media, video or image.
   */
  private final MediaType type;

  final long dateTaken;
  /**
   * Used only by the lazy queries. It is not written to the parcel, so objects created from a
   * parcel have a null context.
   */
  Context context;

  public String getMimeType(){
    return mimeType;
  }

  public String getFullPath() {
    // A null or empty value triggers a query, and a null or empty result is not cached, so later
    // calls query again.
    if (fullPath == null || fullPath.length() <= 0) {
      fullPath = queryDataPath(context, uri);
    }
    return fullPath;
  }

  public String getFileNameWithoutExtension() {
    if (fileName == null || fileName.length() <= 0) {
      fileName = queryDisplayName(context, uri);
    }
    // Splits on a literal dot and keeps the text before the first one: "clip.final.mp4" becomes
    // "clip", and a name without a dot comes back whole.
    return fileName.split("\\.")[0];
  }

  public boolean isVideo(){
    return type == MediaType.VIDEO;
  }

  /**
   * Checks the MIME string, whereas isVideo checks type. The URI constructor always sets IMAGE, so
   * the two methods can disagree for a video URI.
   */
  public boolean isVideoMimeType() {
    return mimeType != null && mimeType.contains("video");
  }

  public Uri getUri(){
    return uri;
  }

  public MediaStoreData(Context context, Uri uri, String fileName) {
    this.context = context;
    this.uri = uri;
    // The MIME type is resolved during construction, so the content resolver is queried here
    // rather than on first use.
    this.mimeType = resolveMimeType(context, uri);
    this.rowId = 0L;
    this.dateModified = 0L;
    this.orientation = 0;
    // An empty path makes getFullPath query for the path on its first call.
    this.fullPath = "";
    this.fileName = fileName;
    this.type = MediaType.IMAGE;
    this.dateTaken = 0L;
  }

  public String resolveMimeType(Context context, Uri uri) {
    String mimeType = "";
    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
      ContentResolver cr = context.getContentResolver();
      mimeType = cr.getType(uri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
    }
    return mimeType;
  }

  /**
   * Create an object with the provided values.
   */
  MediaStoreData(Context context, long rowId, Uri uri, String fullPath, String fileName, String mimeType,
                 long dateTaken, long dateModified, int orientation, MediaType type) {
    this.context = context;
    this.rowId = rowId;
    this.uri = uri;
    this.dateModified = dateModified;
    this.mimeType = mimeType;
    this.orientation = orientation;
    this.type = type;
    this.fullPath = fullPath;
    this.dateTaken = dateTaken;
    this.fileName = fileName;
  }

  /**
   * Reads fields in writeToParcel's order: rowId, uri, mimeType, dateTaken, dateModified,
   * orientation, type, fullPath, fileName. Changing one side alone shifts every later field.
   */
  private MediaStoreData(Parcel in) {
    rowId = in.readLong();
    uri = Uri.parse(in.readString());
    mimeType = in.readString();
    dateTaken = in.readLong();
    dateModified = in.readLong();
    orientation = in.readInt();
    // The type is stored by enum name, so valueOf throws if the written name no longer matches a
    // constant.
    type = MediaType.valueOf(in.readString());
    fullPath = in.readString();
    fileName = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(rowId);
    dest.writeString(uri.toString());
    dest.writeString(mimeType);
    dest.writeLong(dateTaken);
    dest.writeLong(dateModified);
    dest.writeInt(orientation);
    dest.writeString(type.name());
    dest.writeString(fullPath);
    dest.writeString(fileName);
  }

  public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
    @Override
    public MediaStoreData createFromParcel(Parcel in) {
      return new MediaStoreData(in);
    }

    @Override
    public MediaStoreData[] newArray(int size) {
      return new MediaStoreData[size];
    }
  };

  @Override public String toString() {
    return "MediaStoreData{" +
        "rowId=" + rowId +
        ", uri=" + uri +
        ", mimeType='" + mimeType + '\'' +
        ", dateModified=" + dateModified +
        ", orientation=" + orientation +
        ", fullPath='" + fullPath + '\'' +
        ", fileName='" + fileName + '\'' +
        ", type=" + type +
        ", dateTaken=" + dateTaken +
        '}';
  }

  private String queryDisplayName(Context context, Uri uri){
    String displayName = "";
    try {
      Cursor cursor = null;
      try {
        // A null projection returns all columns, and only DISPLAY_NAME from the first row is read.
        cursor = context.getContentResolver().query(uri, null,null,null,null);
        assert cursor != null;
        int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if(cursor != null && !cursor.moveToFirst()) {
          cursor.moveToFirst();
        }
        // If the query fails or holds no name, "" is returned; a failure goes to Crashlytics.
        if (cursor.getString(displayNameIndex) != null) displayName = cursor.getString(displayNameIndex);
      } catch (Exception e) {
        Crashlytics.logException(e);
      } finally {
        // Closing in finally releases the cursor whether the read succeeded or threw.
        if (cursor != null) cursor.close();
      }
    } catch (Throwable throwable) {
      // fall back to the name read so far
    }
    return displayName;
  }

  private String queryDataPath(Context c, Uri uri) {
    // Only the _data column is requested; it holds a file system path when the provider supplies
    // one.
    String[] filePathColumn = {MediaStore.Images.Media.DATA};
    Cursor cursor = null;
    String dataPath = "";
    try {
      cursor = c.getContentResolver().query(uri, filePathColumn, null, null, null);
      // getColumnIndexOrThrow throws when the provider lacks the column. That case, a null cursor
      // and an empty cursor all end in the catch, leaving the path empty.
      int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
      cursor.moveToFirst();
      dataPath = cursor.getString(columnIndex);
    } catch (Exception e) {
      // fall back to an empty path
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return dataPath;
  }
}
