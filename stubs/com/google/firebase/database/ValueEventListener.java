/*
 * Stand-in for the Firebase Realtime Database client's ValueEventListener (not the real
 * library): receives snapshots of a location on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
