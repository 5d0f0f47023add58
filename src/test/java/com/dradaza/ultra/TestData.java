package com.dradaza.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

/** Test helper: empties the database stand-in and the app's preferences, seeds wallpapers. */
public final class TestData {

    private TestData() {
    }

    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static void reset() {
        db().removeValue();
        RuntimeEnvironment.getApplication().getSharedPreferences("key", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity.USERKEY = null;
        idle();
    }

    /** Writes count wallpapers k00, k01, ... to images/node through the database API. */
    public static void seed(String node, String category, int count) {
        for (int i = 0; i < count; i++) {
            ImageModel model = new ImageModel();
            String key = String.format("k%02d", i);
            model.setKey(key);
            model.setCategory(category);
            model.setImageurl("stubs/img/red.png");
            model.setImageuri("stubs/img/red.png");
            model.setDownloads(i);
            model.setSize(1000L * (i + 1));
            db().child("images").child(node).child(key).setValue(model);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
