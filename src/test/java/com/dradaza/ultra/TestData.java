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
        // The grids size their cells from the screen size that SplashScreen records.
        SplashScreen.height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        SplashScreen.width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        idle();
    }

    /** Writes wallpapers k00, k01, ... (downloads i, size 1000 * (i + 1)) to images/node. */
    public static void seed(String node, String category, int count) {
        for (int i = 0; i < count; i++) {
            String key = String.format("k%02d", i);
            ImageModel model = model(key, category);
            model.setDownloads(i);
            model.setSize(1000L * (i + 1));
            db().child("images").child(node).child(key).setValue(model);
        }
    }

    public static ImageModel model(String key, String category) {
        ImageModel model = new ImageModel();
        model.setKey(key);
        model.setCategory(category);
        model.setImageurl("stubs/img/red.png");
        model.setImageuri("stubs/img/red.png");
        model.setDownloads(0);
        model.setSize(153600);
        return model;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
