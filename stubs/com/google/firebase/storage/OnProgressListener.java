// Stand-in for Firebase Storage (not served): told of each chunk a download has copied.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT state);
}
