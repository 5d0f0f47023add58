/*
 * Stand-in for the Firebase Storage client's StorageReference (not the real library): a path in
 * the bucket. The app holds one but calls nothing on it.
 */
package com.google.firebase.storage;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "gs://stand-in" + path;
    }
}
