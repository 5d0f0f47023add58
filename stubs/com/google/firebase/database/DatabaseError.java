/*
 * Stand-in for the Firebase Realtime Database client's DatabaseError (not the real library).
 * The in-memory database hands one to onCancelled when FirebaseDatabase.denyReads covers a read.
 */
package com.google.firebase.database;

/**
 * Unlike the real class, this holds no error code.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
