/*
 * Drives the Double feed in MainActivity's home tab, in OnVideoRecycleActivity and in
 * OnVideoActivity. Entries are written under images/Double and the screens are opened as the app
 * opens them. Rows are then scrolled, tapped, flung and pulled, with the main looper run between
 * steps so that database callbacks and scrolling finish. The assertions read the adapter's loaded
 * keys, each row's video URI and ad marker, the extras of the started intent, the spinners and the
 * error text. Each test first resets shared static state, because those fields outlive every
 * activity.
 */
package com.dradaza.ultra.ui_bottom.Double;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dradaza.ultra.DoubleModel;
import com.dradaza.ultra.MainActivity;
import com.dradaza.ultra.R;
import com.dradaza.ultra.SplashScreen;
import com.dradaza.ultra.TestData;
import com.dradaza.ultra.ui_bottom.home.HomeFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Double tab's feed, OnVideoActivity and OnVideoRecycleActivity. */
@RunWith(RobolectricTestRunner.class)
public class DoubleTest {

    @Before
    public void setUp() {
        TestData.reset();
        // A fixed 1080 by 1920 size makes the row heights, which come from SplashScreen's fields,
        // the same whatever display Robolectric reports.
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        // These statics survive from one test to the next, so the fragment's model list and
        // counter, and HomeFragment's five fields, are put back each time; the interstitial test
        // counts its opens from ad_count starting at 4.
        DoubleWallpaperFragment.models = new ArrayList<>();
        DoubleWallpaperFragment.ad_count = 4;
        HomeFragment.HOME = 1;
        HomeFragment.DOUBLE = HomeFragment.FAV = HomeFragment.HOT = HomeFragment.PREMIUM = 0;
    }

    /** Writes count entries d00, d01, ... to images/Double; every odd one carries an ad. */
    private static void seed(int count) {
        // Entries alternate i % 2: d00 has hasadv 0, d01 has 1, d02 has 0, and so on, which is why
        // the row checks expect an ad on odd positions.
        for (int i = 0; i < count; i++) {
            write(String.format("d%02d", i), i % 2);
        }
    }

    /**
     * Every field but hasadv is derived from the key or fixed, so other checks can rebuild it; key
     * d03 gives stubs/video/d03.mp4, stubs/img/d03a.png and stubs/img/d03b.png, and the 2000 size
     * comes back as the imagesize extra.
     */
    private static void write(String key, int hasadv) {
        DoubleModel model = new DoubleModel();
        model.setKey(key);
        model.setCategory("Double");
        model.setVideourl("stubs/video/" + key + ".mp4");
        model.setFirstimageurl("stubs/img/" + key + "a.png");
        model.setSecondimageurl("stubs/img/" + key + "b.png");
        model.setDownloads(3);
        model.setHasadv(hasadv);
        model.setSize(2000L);
        TestData.db().child("images").child("Double").child(key).setValue(model);
    }

    /**
     * Advances the main looper's clock by 50 ms thirty times, 1.5 s in all, running each task as
     * it comes due. Delayed posts such as smooth-scroll steps therefore finish, whereas
     * TestData.idle runs only what is already due.
     */
    private static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the Double tab as the app does: MainActivity, HomeFragment, the bar's DOUBLE item. */
    private static MainActivity openDoubleTab() {
        // TestData.start already idles, but only for tasks that are due, so the longer idle lets
        // the first page load before the bar is tapped.
        MainActivity main = TestData.startMain();
        idle();
        TestData.tapBar(main, "DOUBLE");
        idle();
        return main;
    }

    /** Shows row position and checks its video and ad marker. */
    private static void assertRow(RecyclerView list, int position, String key, boolean ad) {
        // A row has a view only once it is laid out; scrolling to it first keeps
        // findViewByPosition from returning null.
        list.scrollToPosition(position);
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        VideoView video = row.findViewById(R.id.rowdouble_video);
        assertEquals("stubs/video/" + key + ".mp4", shadowOf(video).getVideoURIString());
        // The ad marker must be GONE, not just INVISIBLE, on rows without an ad.
        assertEquals(ad ? View.VISIBLE : View.GONE, row.findViewById(R.id.rowdouble_imgadv).getVisibility());
    }

    private static List<String> keys(RecyclerView list) {
        // Reads the adapter's model list directly, so the result lists every loaded entry and not
        // only the rows on screen.
        ArrayList<DoubleModel> models = ((RecyclerViewAdapter) list.getAdapter()).doubleModels;
        List<String> keys = new ArrayList<>();
        for (DoubleModel m : models) {
            keys.add(m.getKey());
        }
        return keys;
    }

    private static void scrollToEnd(RecyclerView list) {
        // Reaching the last row is what the feed treats as the cue to load its next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    private static int firstShown(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void doubleTabShowsPagesOpensVideoRefreshesAndGoesBackToTop() throws Exception {
        seed(8);
        MainActivity main = openDoubleTab();
        RecyclerView list = main.findViewById(R.id.recyclerview_double);

        // Only six of the eight entries come in the first page.
        assertEquals(Arrays.asList("d00", "d01", "d02", "d03", "d04", "d05"), keys(list));
        for (int i = 0; i < 6; i++) {
            assertRow(list, i, String.format("d%02d", i), i % 2 == 1);
        }

        // After the end is reached, d06 and d07 are appended once each, in key order.
        scrollToEnd(list);
        assertEquals(Arrays.asList("d00", "d01", "d02", "d03", "d04", "d05", "d06", "d07"), keys(list));
        assertRow(list, 7, "d07", true);

        // A refresh must leave the eight rows as they are and stop its spinner.
        TestData.pullToRefresh(main.findViewById(R.id.double_refreshlayout));
        assertEquals(8, list.getAdapter().getItemCount());
        assertTrue(!((SwipeRefreshLayout) main.findViewById(R.id.double_refreshlayout)).isRefreshing());

        // The back-to-top control shows once the list is scrolled down; clicking it brings row 0
        // back to the top.
        list.scrollToPosition(4);
        idle();
        View top = main.findViewById(R.id.double_top);
        assertTrue(top.isShown());
        top.performClick();
        idle();
        assertEquals(0, firstShown(list));

        // The tapped row's fields travel as extras: row 0 goes out as position 1, and size is the
        // number of loaded entries (8).
        TestData.tap(list, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("stubs/video/d00.mp4", intent.getStringExtra("videourl"));
        assertEquals("stubs/img/d00a.png", intent.getStringExtra("imageurl1"));
        assertEquals("stubs/img/d00b.png", intent.getStringExtra("imageurl2"));
        assertEquals("d00", intent.getStringExtra("key"));
        assertEquals(1, intent.getIntExtra("position", 0));
        assertEquals(8, intent.getIntExtra("size", 0));
        assertEquals(2000L, intent.getLongExtra("imagesize", 0));

        // The video screen is built from that same intent; it plays the video URL, and its pager
        // holds both image URLs as two pages.
        OnVideoActivity video = Robolectric.buildActivity(OnVideoActivity.class, intent).setup().get();
        idle();
        assertEquals("stubs/video/d00.mp4", shadowOf((VideoView) video.findViewById(R.id.onvideo_video)).getVideoURIString());
        ViewPager pager = video.findViewById(R.id.onvideo_viewpager);
        assertEquals(Arrays.asList("stubs/img/d00a.png", "stubs/img/d00b.png"), ((ViewPagerAdapter) pager.getAdapter()).imageurls);
        assertEquals(2, pager.getChildCount());
        video.findViewById(R.id.onvideo_close).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void pagingAtTheEndKeepsEachEntryOnceAndOnlyLoadsAtTheEnd() {
        seed(6);
        MainActivity main = openDoubleTab();
        RecyclerView list = main.findViewById(R.id.recyclerview_double);
        List<String> six = Arrays.asList("d00", "d01", "d02", "d03", "d04", "d05");

        // Entries written later appear only once the end is reached.
        write("d06", 0);
        // Position 2 is well short of the last row, so no page load runs and d06 stays out.
        list.smoothScrollToPosition(2);
        idle();
        assertEquals(six, keys(list));

        // At the end of a full node the repeated startAt entry is all a page gets: nothing lost.
        TestData.db().child("images").child("Double").child("d06").removeValue();
        idle();
        scrollToEnd(list);
        assertEquals(six, keys(list));
    }

    @Test
    public void everyFourthOpenTriesAnInterstitial() {
        seed(2);
        MainActivity main = openDoubleTab();
        RecyclerView list = main.findViewById(R.id.recyclerview_double);
        // Clearing the log first means only this test's "TAG" lines are counted.
        ShadowLog.clear();
        for (int i = 0; i < 5; i++) {
            // Each open starts OnVideoActivity at once, whether or not it also tried an ad.
            TestData.tap(list, 0);
            assertEquals(OnVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Opens 1 and 5 try an ad; none loads here, so each says so and opens at once.
        assertEquals(2, ShadowLog.getLogsForTag("TAG").size());
    }

    @Test
    public void recycleScreenFollowsTheNodeRefreshesOpensAndCloses() throws Exception {
        seed(2);
        // The category extra names the node this screen reads, here images/Double.
        Activity screen = Robolectric.buildActivity(OnVideoRecycleActivity.class,
                new Intent().putExtra("category", "Double")).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycleview_imagegrid);
        assertEquals(Arrays.asList("d00", "d01"), keys(list));
        assertRow(list, 1, "d01", true);

        // This screen follows the node, so a new entry appears without a refresh, and d02 gets no
        // ad marker.
        write("d02", 0);
        idle();
        assertEquals(Arrays.asList("d00", "d01", "d02"), keys(list));
        assertRow(list, 2, "d02", false);

        TestData.pullToRefresh(screen.findViewById(R.id.imagerecycle_refreshlayout));
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(!((SwipeRefreshLayout) screen.findViewById(R.id.imagerecycle_refreshlayout)).isRefreshing());

        list.scrollToPosition(2);
        idle();
        View top = screen.findViewById(R.id.imagerecycle_top);
        assertTrue(top.isShown());
        top.performClick();
        idle();
        assertEquals(0, firstShown(list));

        TestData.tap(list, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(OnVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("stubs/video/d00.mp4", intent.getStringExtra("videourl"));
        // On this screen, size counts the entries now listed, three after the write.
        assertEquals(3, intent.getIntExtra("size", 0));

        screen.findViewById(R.id.imagerecycle_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dragAndFlingAtTheEndLoadTheNextPageOnce() {
        seed(8);
        MainActivity main = openDoubleTab();
        RecyclerView list = main.findViewById(R.id.recyclerview_double);
        // Position 5 is the last row of the first page, so the drag starts at the end.
        list.scrollToPosition(5);
        idle();
        View decor = main.getWindow().getDecorView();
        // The finger moves up from 60% to 30% of the window height, which scrolls the content
        // toward its end.
        TestData.fling(main, decor.getWidth() / 2f, decor.getHeight() * 0.6f, decor.getWidth() / 2f, decor.getHeight() * 0.3f);
        idle();
        assertEquals(Arrays.asList("d00", "d01", "d02", "d03", "d04", "d05", "d06", "d07"), keys(list));
        // At the end nothing newer comes back; the rows stay as they are.
        TestData.db().child("images").child("Double").child("d07").removeValue();
        // With d07 removed, a second fling at the end must neither add nor duplicate rows.
        TestData.fling(main, decor.getWidth() / 2f, decor.getHeight() * 0.6f, decor.getWidth() / 2f, decor.getHeight() * 0.3f);
        idle();
        assertEquals(8, keys(list).size());
    }

    @Test
    public void rowWithoutVideoShowsNoEarlierRowsVideo() {
        seed(8);
        // Only d05's videourl is removed, so row 5 still binds but has no video to show; its
        // holder may be a reused one that held an earlier row's video.
        TestData.db().child("images").child("Double").child("d05").child("videourl").removeValue();
        MainActivity main = openDoubleTab();
        RecyclerView list = main.findViewById(R.id.recyclerview_double);
        for (int i = 0; i < 5; i++) {
            assertRow(list, i, String.format("d%02d", i), i % 2 == 1);
        }
        list.scrollToPosition(5);
        idle();
        VideoView video = list.getLayoutManager().findViewByPosition(5).findViewById(R.id.rowdouble_video);
        assertNull(shadowOf(video).getVideoURIString());
        // No tag either, so nothing of an earlier row's video stays on the reused view.
        assertNull(video.getTag());
    }

    @Test
    public void doubleTabFirstLoadDeniedHidesTheSpinnerAndSaysSo() {
        seed(2);
        // Reads of this path fail from here on; TestData.reset lifts the block before every test.
        FirebaseDatabase.getInstance().denyReads("images/Double");
        MainActivity main = openDoubleTab();
        assertEquals(View.GONE, main.findViewById(R.id.double_progressbar).getVisibility());
        // A failed first load must hide the progress bar, not leave it spinning, and must show the
        // error as a toast.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTabRefreshOnAnEmptyListStopsTheSpinner() throws Exception {
        // Nothing is seeded, so the refresh runs on an empty list.
        MainActivity main = openDoubleTab();
        SwipeRefreshLayout refresh = main.findViewById(R.id.double_refreshlayout);
        TestData.pullToRefresh(refresh);
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void recycleScreenFirstLoadDeniedHidesTheSpinnerAndSaysSo() {
        seed(2);
        FirebaseDatabase.getInstance().denyReads("images/Double");
        Activity screen = TestData.start(OnVideoRecycleActivity.class, new Intent().putExtra("category", "Double"));
        assertEquals(View.GONE, screen.findViewById(R.id.imagerecycle_progressbar).getVisibility());
        // This screen shows the error as text in its own window, not as a toast.
        assertTrue(TestData.shows(screen, "Permission denied"));
    }

    @Test
    public void recycleScreenRefreshDeniedStopsTheSpinnerAndSaysSo() throws Exception {
        seed(2);
        Activity screen = TestData.start(OnVideoRecycleActivity.class, new Intent().putExtra("category", "Double"));
        // The block comes after the first load, so only the refresh fails.
        FirebaseDatabase.getInstance().denyReads("images/Double");
        SwipeRefreshLayout refresh = screen.findViewById(R.id.imagerecycle_refreshlayout);
        TestData.pullToRefresh(refresh);
        assertTrue(!refresh.isRefreshing());
        assertTrue(TestData.shows(screen, "Permission denied"));
    }

    @Test
    public void recycleScreenLoopsTheVideoOfTheSettledPage() throws Exception {
        seed(3);
        // Rows a bit shorter than the list, so a settled page shows exactly one row in full.
        SplashScreen.height = 550;
        Activity screen = TestData.start(OnVideoRecycleActivity.class, new Intent().putExtra("category", "Double"));
        RecyclerView list = screen.findViewById(R.id.recycleview_imagegrid);
        // The list is smooth-scrolled so that it settles on a page, and that page must show one
        // row wholly visible.
        list.smoothScrollToPosition(1);
        idle();
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        int row = manager.findFirstCompletelyVisibleItemPosition();
        assertEquals(row, manager.findLastCompletelyVisibleItemPosition());
        VideoView video = manager.findViewByPosition(row).findViewById(R.id.rowdouble_video);
        // The shadow media player knows this path with a 1000 ms duration, so prepare succeeds
        // without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("stubs/video/d01.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("stubs/video/d01.mp4");
        player.prepare();
        // Calls the row's completion listener as the end of playback would; the video must go back
        // to START, so it loops.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void closedRecycleScreenNoLongerFollowsTheNode() {
        seed(2);
        ActivityController<OnVideoRecycleActivity> controller = Robolectric.buildActivity(OnVideoRecycleActivity.class,
                new Intent().putExtra("category", "Double")).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.recycleview_imagegrid);
        // The screen is taken through pause, stop and destroy before the new entry is written.
        controller.pause().stop().destroy();
        write("d02", 0);
        idle();
        // After destroy, the d02 write must not reach the list, which stays at d00 and d01.
        assertEquals(Arrays.asList("d00", "d01"), keys(list));
    }
}
