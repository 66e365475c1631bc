// Stand-in for Firebase Storage (not served): a file of a bucket, gs://bucket/path, kept on this
// machine under the folder set by FirebaseStorage.ROOT_PROPERTY.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.startsWith("/") ? pathString.substring(1) : pathString;
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(getLocalFile(), destinationFile);
    }

    /** The stand-in's own member: the file on this machine that this reference names. */
    public File getLocalFile() {
        return new File(System.getProperty(FirebaseStorage.ROOT_PROPERTY, ""), bucket + "/" + path);
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
