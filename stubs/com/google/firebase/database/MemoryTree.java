/*
 * Part of the stand-in for the Firebase Realtime Database client (not the real library): the
 * in-memory tree that every reference of one FirebaseDatabase shares, the registry of continuing
 * value listeners, and the maker of push keys. All listener calls are posted to the main thread.
 * Package-private; callers use the public classes.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MemoryTree {

    /** One continuing listener and the value it was last given. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<Registration>();
    private long pushCount;
    /** Stand-in for the server's rules: reads at or under this path are denied; null allows all. */
    private List<String> deniedPath;

    MemoryTree(Object initialContent) {
        root = initialContent;
    }

    /** A private copy of what the query sees now, or null when it sees nothing. */
    synchronized Object read(Query query) {
        Object node = root;
        for (String key : query.path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(query.filter(node));
    }

    /** Replaces the value at path (null removes it), then tells listeners whose data changed. */
    void write(List<String> path, Object treeValue) {
        synchronized (this) {
            root = put(root, path, 0, treeValue);
            for (Registration r : registrations) {
                if (!related(r.query.path, path)) {
                    continue;
                }
                Object now = read(r.query);
                if (now == null ? r.lastValue != null : !now.equals(r.lastValue)) {
                    r.lastValue = now;
                    deliver(r, now);
                }
            }
        }
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (!(node instanceof Map)) {
            if (value == null) {
                return node;
            }
            node = Values.newMap();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** True when one path is the other or lies under it. */
    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized void denyReads(List<String> path) {
        deniedPath = path;
    }

    /** Posts onCancelled with "Permission denied" when the rules deny reading the query's location. */
    private synchronized boolean denied(Query query, final ValueEventListener listener) {
        if (deniedPath == null || query.path.size() < deniedPath.size()
                || !related(query.path, deniedPath)) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelled(new DatabaseError("Permission denied"));
            }
        });
        return true;
    }

    void addSingle(final Query query, final ValueEventListener listener) {
        if (denied(query, listener)) {
            return;
        }
        final DataSnapshot snapshot = new DataSnapshot(query.lastKey(), read(query));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    void addContinuing(Query query, ValueEventListener listener) {
        if (denied(query, listener)) {
            return;
        }
        Registration r = new Registration(query, listener);
        synchronized (this) {
            r.lastValue = read(query);
            registrations.add(r);
            deliver(r, r.lastValue);
        }
    }

    /** Stops every continuing registration of listener at the query's location. */
    synchronized void remove(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration r, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(r.query.lastKey(), value);
        post(new Runnable() {
            @Override
            public void run() {
                boolean active;
                synchronized (MemoryTree.this) {
                    active = r.active;
                }
                if (active) {
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * A new key: the current time in milliseconds and a running count, both zero-padded, so
     * later keys sort after earlier ones.
     */
    synchronized String nextPushKey() {
        // Keys here are digits only, unlike real push keys, which mix letters and symbols and
        // include random characters.
        pushCount++;
        return String.format(Locale.ROOT, "-%013d%06d", System.currentTimeMillis(), pushCount % 1000000);
    }
}
