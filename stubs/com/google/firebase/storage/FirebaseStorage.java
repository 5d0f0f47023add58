/*
 * Stand-in for the Firebase Storage client (not the real library): the app only asks it for
 * its root reference and never uploads or downloads through it, so nothing is stored.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, which throws without one.
     */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference("/");
    }
}
