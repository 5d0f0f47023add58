/*
 * Stand-in for the Firebase Realtime Database client's Query (not the real library): a location
 * in the in-memory tree plus optional key filters. Children are always in key order, so
 * orderByKey() only states that; startAt(key) keeps children whose key is at or after key, and
 * limitToFirst(n) keeps the first n of those. Each call returns a new Query.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Query {

    final MemoryTree tree;
    final List<String> path;
    private final String startKey;
    private final int limit;

    Query(MemoryTree tree, List<String> path, String startKey, int limit) {
        this.tree = tree;
        this.path = path;
        this.startKey = startKey;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(tree, path, startKey, limit);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("limitToFirst needs a number above 0, not " + limit);
        }
        return new Query(tree, path, startKey, limit);
    }

    /**
     * This always compares keys; the real client does so only after orderByKey() and orders by
     * priority otherwise.
     */
    public Query startAt(String key) {
        if (key == null) {
            throw new NullPointerException("startAt needs a key");
        }
        return new Query(tree, path, key, limit);
    }

    /** Reads the current data once; the listener gets it on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.addSingle(this, listener);
    }

    /**
     * Reads the current data now and again after every change at or under this location; the
     * listener gets each on the main thread until removeEventListener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addContinuing(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.remove(this, listener);
    }

    String lastKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Applies startAt and limitToFirst to the children of node. */
    @SuppressWarnings("unchecked")
    Object filter(Object node) {
        if (!(node instanceof TreeMap) || (startKey == null && limit < 0)) {
            return node;
        }
        SortedMap<String, Object> children = (TreeMap<String, Object>) node;
        if (startKey != null) {
            children = children.tailMap(startKey);
        }
        TreeMap<String, Object> out = Values.newMap();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            if (limit >= 0 && out.size() >= limit) {
                break;
            }
            out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }
}
