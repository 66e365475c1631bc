// Stand-in for Firebase Storage (not served): the buckets are folders on this machine. The system
// property "firebase.storage.root" names a folder; gs://bucket/path is the file <root>/bucket/path.
package com.google.firebase.storage;

public class FirebaseStorage {
    public static final String ROOT_PROPERTY = "firebase.storage.root";
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("not a gs:// url: " + url);
        String rest = url.substring(5);
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "") : new StorageReference(rest.substring(0, slash), rest.substring(slash + 1));
    }
}
