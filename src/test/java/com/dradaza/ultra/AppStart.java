package com.dradaza.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test; `mvn -Pstart test` runs it): the launcher intent
 * goes to SplashScreen, each activity it opens is started in turn, and the screen that shows is
 * saved as target/start.png. The database stand-in reads the file named by -Dultra.db.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashScreen.class);
        // setup() runs create, start and resume, so any activity SplashScreen starts in those
        // steps is already queued on its shadow.
        Activity activity = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        Intent next;
        // Each pass builds the activity the current one started; the loop ends on the first screen
        // that starts nothing, and that screen is saved.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Twenty 100 ms steps move the main looper 2 seconds on, so delayed posts and animations
        // finish before the capture.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + activity.getClass().getSimpleName() + " shown, saved " + png.getAbsolutePath());
    }
}
