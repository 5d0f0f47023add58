/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference (not the real library):
 * a path in the in-memory tree. Writes happen at once and return an already completed Task.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(MemoryTree tree, List<String> path) {
        super(tree, path, null, -1);
    }

    /** The reference at a relative path below this one; the path may hold several "/" parts. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("child() needs a path, not null");
        }
        List<String> childPath = new ArrayList<String>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        if (childPath.size() == path.size()) {
            throw new IllegalArgumentException("child() needs a non-empty path");
        }
        return new DatabaseReference(tree, Collections.unmodifiableList(childPath));
    }

    /** A child with a new key that sorts after every key pushed before it. Nothing is written. */
    public DatabaseReference push() {
        return child(tree.nextPushKey());
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return lastKey();
    }

    /**
     * Stores value here, replacing what was there: String, Boolean and numbers as they are,
     * Maps and lists as children, other objects through their public getters. Null removes.
     */
    public Task<Void> setValue(Object value) {
        // A List or a Float is not stored as numbered children or as a number, the way the real
        // client stores them.
        tree.write(path, Values.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        tree.write(path, null);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String part : path) {
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
