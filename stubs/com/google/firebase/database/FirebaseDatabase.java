// Stand-in for Firebase Realtime Database (not served): the database is a JSON document on this
// machine. The system property "firebase.database.source" names it, as a file path or a URL such as
// http://localhost:8080/db.json; getReference() is its root.
package com.google.firebase.database;

public class FirebaseDatabase {
    public static final String SOURCE_PROPERTY = "firebase.database.source";
    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty(SOURCE_PROPERTY));
    }
}
