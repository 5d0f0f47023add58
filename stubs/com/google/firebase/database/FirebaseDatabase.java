/*
 * Stand-in for the Firebase Realtime Database client (not the real library): one in-memory
 * tree per process, held in nested maps with keys in key order. On the first getInstance(), if
 * the system property "ultra.db" names a JSON file that exists, the tree starts with its
 * content (numbers stay numbers); otherwise it starts empty. Nothing is saved.
 */
package com.google.firebase.database;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class FirebaseDatabase {

    /** System property naming the JSON file the tree starts from. */
    static final String CONTENT_PROPERTY = "ultra.db";

    private static FirebaseDatabase instance;

    private final MemoryTree tree;

    private FirebaseDatabase(Object content) {
        tree = new MemoryTree(content);
    }

    /**
     * This needs no FirebaseApp; the real getInstance fails while no default FirebaseApp is
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(loadContent());
        }
        return instance;
    }

    private static Object loadContent() {
        String name = System.getProperty(CONTENT_PROPERTY);
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return Values.fromJson(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read database content from " + file, e);
        }
    }

    /**
     * Stand-in for the server's security rules, set by tests: until called again with null, every
     * read at or under path (slash-separated) ends in onCancelled with "Permission denied".
     */
    public void denyReads(String path) {
        tree.denyReads(path == null ? null : java.util.Arrays.asList(path.split("/")));
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(tree, Collections.<String>emptyList());
    }
}
