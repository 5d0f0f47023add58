package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradaza.ultra.Slider.OnImageSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The category grid the slider's swipe up opens: its grid, pull-to-refresh, close and taps. */
@RunWith(RobolectricTestRunner.class)
public class OnImageGridActivityTest {

    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        TestData.reset();
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        OnImageGridActivity.imageModels = new ArrayList<>();
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestData.seed("Animal", "Animal", 3);
    }

    private static OnImageGridActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnImageGridActivity.class)
                .putExtra("category", "Animal");
        OnImageGridActivity grid = Robolectric.buildActivity(OnImageGridActivity.class, intent).setup().get();
        TestData.idle();
        return grid;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    @Test
    public void showsTheCategoryAndAPullDownReloadsIt() throws Exception {
        OnImageGridActivity grid = open();
        GridView gridView = grid.findViewById(R.id.gridview_imagegrid);
        assertEquals(3, gridView.getAdapter().getCount());
        assertEquals(View.GONE, grid.findViewById(R.id.imagegrid_progressbar).getVisibility());

        TestData.seed("Animal", "Animal", 4);
        SwipeRefreshLayout refresh = grid.findViewById(R.id.imagegrid_refreshlayout);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 80, 0));
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 160, 80 + i * 30, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 160, 380, 0));
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener when the spinner's move animation ends on a drawn frame;
        // Robolectric draws no frames, so that last step is taken here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestData.idle();
        assertEquals(4, gridView.getAdapter().getCount());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void tapOpensTheSliderInGridModeAndOfflineSaysCheckConnection() {
        OnImageGridActivity grid = open();
        GridView gridView = grid.findViewById(R.id.gridview_imagegrid);
        gridView.performItemClick(gridView.getChildAt(2), 2, 2);
        Intent slider = shadowOf(grid).getNextStartedActivity();
        assertEquals(OnImageSlider.class.getName(), slider.getComponent().getClassName());
        assertEquals("1", slider.getStringExtra("onimagegrid"));
        assertEquals(3, slider.getIntExtra("position", 0));
        assertEquals("Animal", slider.getStringExtra("category"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        TestData.idle();
        assertNull(shadowOf(grid).getNextStartedActivity());
        assertTrue(shows(grid.getWindow().getDecorView(), "Check Internet Connection"));
    }

    @Test
    public void closeFinishesTheGrid() {
        OnImageGridActivity grid = open();
        grid.findViewById(R.id.imagegrid_close).performClick();
        assertTrue(grid.isFinishing());
    }
}
