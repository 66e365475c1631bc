// Stand-in for Firebase Realtime Database (not served): receives a read of a DatabaseReference.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
