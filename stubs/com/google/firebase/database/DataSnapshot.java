/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot (not the real library): an
 * unchanging copy of the data at one location, taken when it was read. Children come in key
 * order; getValue(Class) fills beans through their public setters.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    /** value must be a tree value no one else changes. */
    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The last part of the location's path, or null at the root. */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    public boolean hasChild(String path) {
        return find(path) != null;
    }

    /** The snapshot at a relative path ("a/b" allowed); it does not exist if nothing is there. */
    public DataSnapshot child(String path) {
        String last = null;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                last = part;
            }
        }
        return new DataSnapshot(last == null ? key : last, find(path));
    }

    private Object find(String path) {
        Object node = value;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** The direct children in key order; empty when this is a single value or absent. */
    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** A copy of the data: String, Boolean, Integer, Long, Double, a Map in key order, or null. */
    public Object getValue() {
        // Numbers come back as stored, Integer included; the real client returns whole numbers as
        // Long.
        return Values.copy(value);
    }

    /**
     * The data as valueType: Integer, Long, Double, String, Boolean, Map, or a bean with a
     * no-argument constructor whose public setters take the fields (matched by name after "set",
     * ignoring case). Null when nothing is here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
