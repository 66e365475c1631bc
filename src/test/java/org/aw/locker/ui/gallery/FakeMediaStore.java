/*
 * Serves test-made files to the app's media queries. add writes a zero-filled file and appends it
 * to files, query builds cursor rows from that list, and delete removes entries from it. The list
 * is the only state they share, and its order sets each row's _id.
 */
package org.aw.locker.ui.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The phone's media index for tests: lists the files a test made; a delete by _data removes the file and tells
 * MediaStore's observers, as the phone's does. */
public class FakeMediaStore extends ContentProvider {
    /**
     * A delete moves later entries down, so their _id values change between queries.
     */
    public final List<File> files = new ArrayList<>();

    public File add(File dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        files.add(file);
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Only the URI path decides. A path containing /video/ lists the .mp4 files, and any other
        // URI lists every file not ending in .mp4.
        boolean video = uri.getPath().contains("/video/");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (f.getName().endsWith(".mp4") != video) continue;
            Object[] row = new Object[projection.length];
            for (int j = 0; j < projection.length; j++) {
                switch (projection[j]) {
                    // This is the list position plus one, counted over all files. With one.jpg
                    // added before clip.mp4, the video query gives clip.mp4 the _id 2.
                    case "_id": row[j] = i + 1; break;
                    case "_data": row[j] = f.getPath(); break;
                    case "_display_name": row[j] = f.getName(); break;
                    case "mime_type": row[j] = video ? "video/mp4" : "image/jpeg"; break;
                    // Any other column, such as a size, reads 0 whatever the file's length.
                    default: row[j] = 0;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        for (File f : files) {
            // selection is ignored. args[0] must equal the full path, and the entry is dropped
            // only if the file on disk was deleted.
            if (f.getPath().equals(args[0]) && f.delete()) {
                // Removing inside the for-each works only because the method returns right after.
                files.remove(f);
                getContext().getContentResolver().notifyChange(f.getName().endsWith(".mp4")
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                return 1;
            }
        }
        return 0;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
