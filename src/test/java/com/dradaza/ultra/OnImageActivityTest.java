/*
 * Drives the single-wallpaper viewer under Robolectric, opening it with the same extras a grid tap
 * sends and then pressing its buttons and performing its gestures. Every test starts from setUp,
 * which clears the shared test data, sets the static user key that favourites are stored under,
 * and seeds one Animal image, k00. Each action is judged by what it leaves behind: paths in the
 * test database, requests in the shadowed DownloadManager, started intents, toasts, dialogs and
 * view visibility. Download tests grant or deny the storage permission first, then wait for the
 * result text, because the download finishes after the click returns.
 */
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
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    /**
     * Runs before every test so that no favourite, counter or seeded image carries over from an
     * earlier test.
     */
    @Before
    public void setUp() {
        TestData.reset();
        // The user key is a static field and the favourite paths asserted below are built from it,
        // so the tests read favorites/user1/k00.
        MainActivity.USERKEY = "user1";
        TestData.seed("Animal", "Animal", 1);
        // Lets the seeded writes finish before any activity reads them.
        TestData.idle();
    }

    /**
     * Builds the intent the way a grid tap does. Position 3 and size 15 are shown as "3 of 15",
     * and imagesize 2048 is what the favourite and the info dialog report.
     */
    private OnImageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnImageActivity.class)
                .putExtra("imageurl", URL).putExtra("key", "k00").putExtra("downloads", 0)
                .putExtra("hasadv", 0).putExtra("category", "Animal").putExtra("position", 3)
                .putExtra("size", 15).putExtra("imagesize", 2048L);
        return TestData.start(OnImageActivity.class, intent);
    }

    /**
     * The star button toggles the favourite. The first click stores it, including the category and
     * the byte size taken from the intent extras, and a second click deletes the node.
     */
    @Test
    public void starAddsFavouriteWithImageSizeThenRemovesIt() {
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_favoritebtn).performClick();
        // The favourite is written asynchronously, so the queue is drained before the stored node
        // is read.
        TestData.idle();
        ImageModel model = TestData.snapshot("favorites/user1/k00").getValue(ImageModel.class);
        assertEquals(URL, model.getImageurl());
        assertEquals("Animal", model.getCategory());
        assertEquals(2048L, model.getSize());

        activity.findViewById(R.id.onimage_favoritebtn).performClick();
        TestData.idle();
        assertNull("favourite removed", TestData.read("favorites/user1/k00"));
    }

    /**
     * A double tap only ever adds the favourite, unlike the star button. Repeating it leaves the
     * node in place.
     */
    @Test
    public void doubleTapAddsFavouriteAndNeverRemovesIt() {
        OnImageActivity activity = open();
        TestData.doubleTap(activity);
        TestData.idle();
        assertNotNull(TestData.read("favorites/user1/k00"));
        // The heart overlay that the double tap shows is hidden again once the queued work has
        // run.
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_instafav).getVisibility());

        TestData.doubleTap(activity);
        TestData.idle();
        assertNotNull("a second double tap keeps it", TestData.read("favorites/user1/k00"));
    }

    /**
     * The stored counter is set to 7 while the intent carries a downloads value of 0. Because the
     * dialog shows 7, the count must come from the database and not from the extra.
     */
    @Test
    public void infoShowsCategorySizeAndStoredDownloads() {
        TestData.db().child("images").child("Animal").child("k00").child("downloads").setValue(7);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_infobtn).performClick();
        TestData.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Category : Animal", TestData.text(dialog.findViewById(R.id.infodialog_category)));
        // The 2048-byte image size from the intent is expected to appear as "2 Kb".
        assertEquals("Size : 2 Kb", TestData.text(dialog.findViewById(R.id.infodialog_size)));
        assertEquals("Downloads : 7", TestData.text(dialog.findViewById(R.id.infodialog_downloads)));
        dialog.findViewById(R.id.infodialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The wallpaper button opens the lock-screen preview: the overlay appears, the bottom bar is
     * hidden, and the time and date fields are filled. Tapping the overlay reverses all of this.
     */
    @Test
    public void lockPreviewShowsTimeOverControlsAndTapLeavesIt() {
        OnImageActivity activity = open();
        View lock = activity.findViewById(R.id.onimage_lockrelative);
        View bar = activity.findViewById(R.id.onimagelinear);
        activity.findViewById(R.id.onimage_wallpaperbtn).performClick();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(TestData.text(activity.findViewById(R.id.onimage_timetxt)).isEmpty());
        assertFalse(TestData.text(activity.findViewById(R.id.onimage_datetxt)).isEmpty());

        lock.performClick();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Each long press toggles the bottom bar, the close button and the position label together, so
     * two presses bring all three back.
     */
    @Test
    public void longPressHidesThenShowsControls() {
        OnImageActivity activity = open();
        View image = activity.findViewById(R.id.onimage_img);
        assertEquals("3 of 15", TestData.text(activity.findViewById(R.id.onimage_position)));
        image.performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.onimagelinear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_closebtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.onimage_position).getVisibility());
        image.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimagelinear).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimage_closebtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onimage_position).getVisibility());
    }

    /**
     * Seeding All Wallpaper with the same Animal image puts k00 under both nodes, so a single
     * download is expected to raise both counters from 0 to 1.
     */
    @Test
    public void downloadQueuesRequestCountsBothNodesAndSaysDownloaded() throws Exception {
        TestData.seed("All Wallpaper", "Animal", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        // awaitText waits until "Downloaded" appears; the counter checks below are only valid
        // after that.
        assertTrue(TestData.awaitText(activity, "Downloaded"));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is expected, and its URI must be the image URL from the intent.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(URL, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(1, TestData.snapshot("images/Animal/k00/downloads").getValue(Integer.class).intValue());
        assertEquals(1, TestData.snapshot("images/All Wallpaper/k00/downloads").getValue(Integer.class).intValue());
    }

    /**
     * Without the All Wallpaper seed, counting the download must not create that node; only the
     * Animal counter reaches 1.
     */
    @Test
    public void downloadOfWallpaperNotInAllWallpaperCountsOnlyItsCategory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        assertTrue(TestData.awaitText(activity, "Downloaded"));
        assertEquals(1, TestData.snapshot("images/Animal/k00/downloads").getValue(Integer.class).intValue());
        assertNull(TestData.read("images/All Wallpaper"));
    }

    /**
     * Denying reads on k00's counter makes the count step fail. The viewer has to report the
     * database error and clear the running download animation.
     */
    @Test
    public void downloadWhoseCountCannotBeReadStopsTheAnimationAndSaysWhy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        FirebaseDatabase.getInstance().denyReads("images/Animal/k00/downloads");
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        assertTrue(TestData.awaitText(activity, "Permission denied"));
        assertNull(activity.findViewById(R.id.onimg_downloadanimationimg).getAnimation());
    }

    /**
     * With the permission denied, the click shows a toast and requests the permission instead of
     * downloading.
     */
    @Test
    public void downloadWithoutPermissionAsksForItAndDownloadsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OnImageActivity activity = open();
        activity.findViewById(R.id.onimage_downloadbtn).performClick();
        assertEquals("You should allow permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Gives any delayed or background work time to run before the checks, so a download that
        // started anyway would show up as a request or a counter change.
        Thread.sleep(1300);
        TestData.idle();
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // The counter stays at 0, so nothing was counted.
        assertEquals(0, TestData.snapshot("images/Animal/k00/downloads").getValue(Integer.class).intValue());
    }

    /**
     * Sharing wraps an ACTION_SEND intent inside a chooser, and the image URL travels as the text
     * extra.
     */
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

    /**
     * A fling from y 1600 up to y 300 is a swipe up. It starts the grid for the image's category
     * and leaves the viewer running underneath.
     */
    @Test
    public void swipeUpOpensTheCategoryGrid() {
        OnImageActivity activity = open();
        TestData.fling(activity, 500, 1600, 500, 300);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnImageGridActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Animal", next.getStringExtra("category"));
        assertFalse(activity.isFinishing());
    }

    /**
     * A fling from y 300 down to y 1600 is a swipe down. It finishes the viewer without starting
     * anything.
     */
    @Test
    public void swipeDownClosesTheViewer() {
        OnImageActivity activity = open();
        TestData.fling(activity, 500, 300, 500, 1600);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
