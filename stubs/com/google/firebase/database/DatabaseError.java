// Stand-in for Firebase Realtime Database (not served): why a read failed.
package com.google.firebase.database;

public class DatabaseError {
    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    public Exception toException() {
        return cause;
    }
}
