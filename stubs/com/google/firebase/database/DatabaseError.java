/*
 * Stand-in for the Firebase Realtime Database client's DatabaseError (not the real library).
 * The in-memory database never fails a read, so nothing hands one out; it exists for the
 * onCancelled signature.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
