package com.dradaza.ultra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Test helper: empties the database stand-in and the app's preferences, seeds wallpapers, drives screens. */
public final class TestData {

    private TestData() {
    }

    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Runs before every test, so data, preferences and static state from one test never reach the
     * next.
     */
    public static void reset() {
        db().removeValue();
        // Lifts any read denial a test set with denyReads(path).
        FirebaseDatabase.getInstance().denyReads(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("key", Context.MODE_PRIVATE).edit().clear().commit();
        // A static field, so it keeps its value between tests unless set back here.
        MainActivity.USERKEY = null;
        // The grids size their cells from the screen size that SplashScreen records.
        SplashScreen.height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        SplashScreen.width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Lets callbacks queued by the clearing above run now rather than inside the next test.
        idle();
    }

    /** Writes wallpapers k00, k01, ... (downloads i, size 1000 * (i + 1)) to images/node. */
    public static void seed(String node, String category, int count) {
        for (int i = 0; i < count; i++) {
            // "%02d" gives k00 to k99. From 100 entries the key grows a digit and "k100" sorts
            // before "k11" as a string, so key order stops following i.
            String key = String.format("k%02d", i);
            ImageModel model = model(key, category);
            model.setDownloads(i);
            // The long literal keeps the product a long; for example, i = 2 gives 3000.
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
        // Runs only the main-looper tasks that are due now; delayed posts stay queued because the
        // clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snapshot a single-value listener gets for path (e.g. "favorites/user1/k00"). */
    public static DataSnapshot snapshot(String path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final DataSnapshot[] out = new DataSnapshot[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener fires only when the looper runs. If it never receives data, out[0] is still
        // null here.
        idle();
        return out[0];
    }

    /** The plain value stored at path, null when there is none. */
    public static Object read(String path) {
        // Throws NullPointerException when snapshot(path) got no data, for example after a denied
        // read.
        return snapshot(path).getValue();
    }

    /** Makes the active network a connected Wi-Fi one, or none. */
    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, not a disconnected Wi-Fi one.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts (create to resume) an activity of type with intent and idles. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives create, start, post-create, resume and visible in that order.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts MainActivity as the launcher would after the first run. */
    public static MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Starts the category grid (OnImageGridActivity) for category. */
    public static OnImageGridActivity openGrid(String category) {
        return start(OnImageGridActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OnImageGridActivity.class).putExtra("category", category));
    }

    /** Selects item in activity's options menu and idles; returns whether it was handled. */
    public static boolean select(Activity activity, MenuItem item) {
        boolean handled = activity.onOptionsItemSelected(item);
        idle();
        return handled;
    }

    /** Selects an options-menu item titled title (MainActivity picks by title). */
    public static boolean chooseMenu(Activity activity, String title) {
        // The item has no id, so only handlers that match on the title react to it.
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setTitle(title);
        return select(activity, item);
    }

    /** The home screen's bottom-bar item whose content description is name ("HOT", "centre", ...). */
    public static ImageView barItem(Activity main, String name) {
        ArrayList<View> found = new ArrayList<>();
        // Content-description matching is a case-insensitive substring test, so "HOT" also matches
        // any description containing "hot". The first match in tree order wins, and get(0) throws
        // IndexOutOfBoundsException when nothing matches.
        main.findViewById(R.id.space_view).findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }

    /** Clicks the bottom-bar item name and idles. */
    public static void tapBar(Activity main, String name) {
        barItem(main, name).performClick();
        idle();
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(View image) {
        // Throws ClassCastException for a view that is not an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The text of a TextView. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Whether a shown view of activity's window has exactly text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // The text must match exactly, including case. A matching but hidden view counts as no
        // match, and the search goes on with its siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // isShown() is true only if this view and every ancestor are visible and attached to a
            // window.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Idles for up to 10 s (work on other threads posts back) until text shows; returns whether it did. */
    public static boolean awaitText(Activity activity, String text) throws InterruptedException {
        // The deadline is 10 000 ms of wall-clock time. The loop checks before sleeping, so text
        // already shown returns true at once.
        long end = System.currentTimeMillis() + 10000;
        while (!shows(activity, text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Sleeping gives other threads time to post; the idle that follows runs what they
            // posted.
            Thread.sleep(50);
            idle();
        }
        return true;
    }

    /** Taps the middle of list's child view index with a finger down and up, then idles. */
    public static void tap(ViewGroup list, int index) {
        View child = list.getChildAt(index);
        // getLeft() and getTop() are relative to list, so x and y are in list coordinates, as
        // dispatchTouchEvent on list expects.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes at the same point 50 ms after the down, so it reads as a tap rather
        // than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Calls layout's refresh listener as a finished pull-down does (Robolectric draws no frames), then idles. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private field by name, so this throws NoSuchFieldException if the library
        // renames it. The cast below throws NullPointerException if no listener was set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** A finger drag from (x1,y1) to (x2,y2) in 60 ms, given to the activity as the screen gives it; then idles. */
    public static void fling(Activity activity, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart, each a fifth further along. For example, x1 = 0 and x2 = 100
            // give 20, 40, 60, 80 and 100, so the last move already reaches the end point.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Two quick taps in the middle of activity's window; does not idle (posted work stays queued). */
    public static void doubleTap(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Before the window has been laid out the decor view measures 0 by 0, and both taps land
        // at (0, 0).
        float x = decor.getWidth() / 2f;
        float y = decor.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The second down comes 100 ms after the first up, inside the platform's double-tap
        // timeout.
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }
}
