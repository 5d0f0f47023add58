/*
 * Tests the category grid activity that a swipe up opens: the first load, pull-to-refresh, denied
 * reads, taps on items, and the close button. setUp resets the static screen size, the grid's
 * static model list and the online flag, then seeds three Animal images. Each test opens the grid
 * through TestData.openGrid. The refresh tests re-seed the database or deny reads before the pull,
 * so the outcome depends on what the reload reads.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradaza.ultra.Slider.OnImageSlider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The category grid the slider's swipe up opens: its grid, pull-to-refresh, close and taps. */
@RunWith(RobolectricTestRunner.class)
public class OnImageGridActivityTest {

    /**
     * The grid keeps its models in a static list, so the list is replaced here. Otherwise items
     * from an earlier test would add to the counts checked below.
     */
    @Before
    public void setUp() {
        TestData.reset();
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        OnImageGridActivity.imageModels = new ArrayList<>();
        TestData.online(true);
        TestData.seed("Animal", "Animal", 3);
    }

    @Test
    public void showsTheCategoryAndAPullDownReloadsIt() throws Exception {
        OnImageGridActivity grid = TestData.openGrid("Animal");
        GridView gridView = grid.findViewById(R.id.gridview_imagegrid);
        // The first load fills the grid with the three seeded images and hides the progress bar.
        assertEquals(3, gridView.getAdapter().getCount());
        assertEquals(View.GONE, grid.findViewById(R.id.imagegrid_progressbar).getVisibility());

        // Re-seeding with four images gives the refresh something different to load.
        TestData.seed("Animal", "Animal", 4);
        SwipeRefreshLayout refresh = grid.findViewById(R.id.imagegrid_refreshlayout);
        // A drag from y 80 down to y 380 starts the refresh spinner.
        TestData.fling(grid, 160, 80, 160, 380);
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener when the spinner's move animation ends on a drawn frame;
        // Robolectric draws no frames, so that last step is taken here.
        TestData.pullToRefresh(refresh);
        // A count of 4 rather than 7 (3 plus 4) shows that the reload replaces the grid's list
        // instead of appending to it.
        assertEquals(4, gridView.getAdapter().getCount());
        assertFalse(refresh.isRefreshing());
    }

    /**
     * When the very first read is denied, the progress bar must still be hidden and the error text
     * shown, so the screen is not left loading.
     */
    @Test
    public void aDeniedFirstReadHidesTheSpinnerAndSaysWhy() {
        FirebaseDatabase.getInstance().denyReads("images/Animal");
        OnImageGridActivity grid = TestData.openGrid("Animal");
        assertEquals(View.GONE, grid.findViewById(R.id.imagegrid_progressbar).getVisibility());
        assertTrue(TestData.shows(grid, "Permission denied"));
    }

    /**
     * A denied read during refresh must stop the spinner as well as show the error.
     */
    @Test
    public void aDeniedRefreshStopsTheSpinnerAndSaysWhy() throws Exception {
        OnImageGridActivity grid = TestData.openGrid("Animal");
        FirebaseDatabase.getInstance().denyReads("images/Animal");
        SwipeRefreshLayout refresh = grid.findViewById(R.id.imagegrid_refreshlayout);
        TestData.pullToRefresh(refresh);
        assertFalse(refresh.isRefreshing());
        assertTrue(TestData.shows(grid, "Permission denied"));
    }

    @Test
    public void tapOpensTheSliderInGridModeAndOfflineSaysCheckConnection() {
        OnImageGridActivity grid = TestData.openGrid("Animal");
        GridView gridView = grid.findViewById(R.id.gridview_imagegrid);
        // Index 2 is sent to the slider as position 3, because positions are one-based. The
        // "onimagegrid" extra marks that the slider was opened from this grid.
        gridView.performItemClick(gridView.getChildAt(2), 2, 2);
        Intent slider = shadowOf(grid).getNextStartedActivity();
        assertEquals(OnImageSlider.class.getName(), slider.getComponent().getClassName());
        assertEquals("1", slider.getStringExtra("onimagegrid"));
        assertEquals(3, slider.getIntExtra("position", 0));
        assertEquals("Animal", slider.getStringExtra("category"));

        // Offline, a tap starts no activity and shows a connection message instead.
        TestData.online(false);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        TestData.idle();
        assertNull(shadowOf(grid).getNextStartedActivity());
        assertTrue(TestData.shows(grid, "Check Internet Connection"));
    }

    @Test
    public void closeFinishesTheGrid() {
        OnImageGridActivity grid = TestData.openGrid("Animal");
        grid.findViewById(R.id.imagegrid_close).performClick();
        assertTrue(grid.isFinishing());
    }
}
