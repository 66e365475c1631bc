// Stand-in for Firebase Realtime Database (not served): reads the JSON document named by
// FirebaseDatabase's setting on a background thread and reports it on the main thread, as
// onDataChange with the root snapshot, or onCancelled when it cannot be read or parsed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class DatabaseReference {
    private final String source;

    DatabaseReference(String source) {
        this.source = source;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (source == null) throw new IOException(FirebaseDatabase.SOURCE_PROPERTY + " is not set");
                    InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(new File(source));
                    final JsonElement root;
                    try {
                        root = new JsonParser().parse(new InputStreamReader(in, "UTF-8"));
                    } finally {
                        in.close();
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataChange(new DataSnapshot(root));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(new DatabaseError(e));
                        }
                    });
                }
            }
        }).start();
        return listener;
    }
}
