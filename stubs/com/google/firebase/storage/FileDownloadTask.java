// Stand-in for Firebase Storage (not served): copies a bucket file of this machine to a local file
// on a background thread; progress, then success or failure, reach the listeners on the main thread.
// A missing bucket file fails before the destination is created.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the local bucket file on a background thread started by the constructor, and posts
 * progress, then success or failure, to the main thread, imitating a Firebase Storage download.
 */
public class FileDownloadTask {
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    FileDownloadTask(final File source, final File destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!source.isFile()) throw new FileNotFoundException("Object does not exist at location: " + source);
                    long total = source.length(), done = 0;
                    InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(destination);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            progress(new TaskSnapshot(done, total));
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    final TaskSnapshot result = new TaskSnapshot(done, total);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnSuccessListener<? super TaskSnapshot> l : successListeners) l.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFailureListener l : failureListeners) l.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void progress(final TaskSnapshot snapshot) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(snapshot);
            }
        });
    }

    /**
     * A listener added after the result is posted is never called here, unlike Firebase, whose
     * tasks call late listeners with the stored result.
     */
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }
}
