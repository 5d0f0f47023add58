package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** OnImageActivity as the grids start it: one wallpaper (images/Animal/k00) and its actions. */
@RunWith(RobolectricTestRunner.class)
public class OnImageActivityTest {

    /** DownloadManager takes only http(s); localhost keeps Glide's fetch off the network. */
    private static final String URL = "https://localhost/ultra/red.png";

    @Before
    public void setUp() {
        TestData.reset();
        MainActivity.USERKEY = "user1";
        TestData.seed("Animal", "Animal", 1);
        TestData.idle();
    }

    private OnImageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnImageActivity.class)
                .putExtra("imageurl", URL).putExtra("key", "k00").putExtra("downloads", 0)
                .putExtra("hasadv", 0).putExtra("category", "Animal").putExtra("position", 3)
                .putExtra("size", 15).putExtra("imagesize", 2048L);
        OnImageActivity activity = Robolectric.buildActivity(OnImageActivity.class, intent).setup().get();
        TestData.idle();
        return activity;
    }

    @Test
    public void starAddsFavouriteWithImageSizeThenRemovesIt() {
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_favoritebtn).performClick();
        TestData.idle();
        ImageModel model = snapshot(TestData.db().child("favorites").child("user1").child("k00")).getValue(ImageModel.class);
        assertEquals(URL, model.getImageurl());
        assertEquals("Animal", model.getCategory());
        assertEquals(2048L, model.getSize());

        activity.findViewById(R.id.onimage_favoritebtn).performClick();
        TestData.idle();
        assertNull("favourite removed", read(TestData.db().child("favorites").child("user1").child("k00")));
    }

    @Test
    public void doubleTapAddsFavouriteAndNeverRemovesIt() {
        OnImageActivity activity = open();
        doubleTap(activity);
        assertNotNull(read(TestData.db().child("favorites").child("user1").child("k00")));
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_instafav).getVisibility());

        doubleTap(activity);
        assertNotNull("a second double tap keeps it", read(TestData.db().child("favorites").child("user1").child("k00")));
    }

    @Test
    public void infoShowsCategorySizeAndStoredDownloads() {
        TestData.db().child("images").child("Animal").child("k00").child("downloads").setValue(7);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_infobtn).performClick();
        TestData.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Category : Animal", text(dialog.findViewById(R.id.infodialog_category)));
        assertEquals("Size : 2 Kb", text(dialog.findViewById(R.id.infodialog_size)));
        assertEquals("Downloads : 7", text(dialog.findViewById(R.id.infodialog_downloads)));
        dialog.findViewById(R.id.infodialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lockPreviewShowsTimeOverControlsAndTapLeavesIt() {
        OnImageActivity activity = open();
        View lock = activity.findViewById(R.id.onimage_lockrelative);
        View bar = activity.findViewById(R.id.onimagelinear);
        activity.findViewById(R.id.onimage_wallpaperbtn).performClick();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(text(activity.findViewById(R.id.onimage_timetxt)).isEmpty());
        assertFalse(text(activity.findViewById(R.id.onimage_datetxt)).isEmpty());

        lock.performClick();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void longPressHidesThenShowsControls() {
        OnImageActivity activity = open();
        View image = activity.findViewById(R.id.onimage_img);
        assertEquals("3 of 15", text(activity.findViewById(R.id.onimage_position)));
        image.performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.onimagelinear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_closebtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_position).getVisibility());
        image.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimagelinear).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimage_closebtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimage_position).getVisibility());
    }

    @Test
    public void downloadQueuesRequestCountsBothNodesAndSaysDownloaded() throws Exception {
        TestData.seed("All Wallpaper", "Animal", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        waitForText(activity, "Downloaded");

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(URL, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(1, snapshot(TestData.db().child("images").child("Animal").child("k00").child("downloads")).getValue(Integer.class).intValue());
        assertEquals(1, snapshot(TestData.db().child("images").child("All Wallpaper").child("k00").child("downloads")).getValue(Integer.class).intValue());
    }

    @Test
    public void downloadOfWallpaperNotInAllWallpaperCountsOnlyItsCategory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        waitForText(activity, "Downloaded");
        assertEquals(1, snapshot(TestData.db().child("images").child("Animal").child("k00").child("downloads")).getValue(Integer.class).intValue());
        assertNull(read(TestData.db().child("images").child("All Wallpaper")));
    }

    @Test
    public void downloadWithoutPermissionAsksForItAndDownloadsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        assertEquals("You should allow permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Thread.sleep(1300);
        TestData.idle();
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(0, snapshot(TestData.db().child("images").child("Animal").child("k00").child("downloads")).getValue(Integer.class).intValue());
    }

    @Test
    public void shareOpensChooserWithTheUrl() {
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_sharebtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swipeUpOpensTheCategoryGrid() {
        OnImageActivity activity = open();
        swipe(activity, 1600, 300);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnImageGridActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Animal", next.getStringExtra("category"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void swipeDownClosesTheViewer() {
        OnImageActivity activity = open();
        swipe(activity, 300, 1600);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void swipe(OnImageActivity activity, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            float y = fromY + (toY - fromY) * i / 5;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500, toY, 0));
        TestData.idle();
    }

    private static void doubleTap(OnImageActivity activity) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500, 900, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 500, 900, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 170, MotionEvent.ACTION_UP, 500, 900, 0));
        TestData.idle();
    }

    /** The download runs on its own thread after a one-second pause: idle until the text shows. */
    private static void waitForText(OnImageActivity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestData.idle();
            if (hasText(activity.getWindow().getDecorView(), text)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + text + "\" shown");
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Object read(DatabaseReference ref) {
        return snapshot(ref).getValue();
    }

    private static DataSnapshot snapshot(DatabaseReference ref) {
        final DataSnapshot[] out = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        TestData.idle();
        return out[0];
    }
}
