package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.Double.DoubleWallpaperFragment;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Premium.PremiumFragment;
import com.dradaza.ultra.ui_bottom.favorites.FavoritesFragment;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.dradaza.ultra.ui_bottom.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        TestData.reset();
        AllWallpaper.imageModels.clear();
        PremiumFragment.imageModels.clear();
        HotFragment.imageModels.clear();
        FavoritesFragment.imageModels.clear();
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout_home);
    }

    private static ImageView barItem(MainActivity main, String name) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.space_view).findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }

    private static void tapBar(MainActivity main, String name) {
        barItem(main, name).performClick();
        TestData.idle();
    }

    private static int iconOf(MainActivity main, String name) {
        return shadowOf(barItem(main, name).getDrawable()).getCreatedFromResId();
    }

    static void tap(View list, int position) {
        View child = ((android.view.ViewGroup) list).getChildAt(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestData.idle();
    }

    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        TestData.idle();
    }

    static void scrollTo(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        relayout(grid);
    }

    static void relayout(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        TestData.idle();
    }

    static void chooseMenu(MainActivity main, String title) {
        RoboMenuItem item = new RoboMenuItem(main);
        item.setTitle(title);
        main.onOptionsItemSelected(item);
        TestData.idle();
    }

    static boolean showsText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void returningInstallGoesToMainAndFirstActivityStoresTheFlag() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.first_getstart).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userKeyIsMadeOnceAndKeptAcrossStarts() {
        startMain();
        String key = MainActivity.USERKEY;
        MainActivity.USERKEY = null;
        startMain();
        assertEquals(key, MainActivity.USERKEY);
        assertNotNull(key);
    }

    @Test
    public void allWallpapersShowsFirstPageThenPagesWithoutRepeats() {
        TestData.seed("All Wallpaper", "Animal", 20);
        MainActivity main = startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.allwallpaper_progressbar).getVisibility());

        scrollTo(grid, 14);
        assertEquals(20, grid.getAdapter().getItemCount());
        Set<String> keys = new HashSet<>();
        for (ImageModel model : AllWallpaper.imageModels) {
            keys.add(model.getKey());
        }
        assertEquals(20, keys.size());
    }

    @Test
    public void backToTopButtonShowsWhenScrollingUpAndReturnsToTheTop() {
        TestData.seed("All Wallpaper", "Animal", 30);
        MainActivity main = startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        scrollTo(grid, 14);
        scrollTo(grid, grid.getAdapter().getItemCount() - 1);
        scrollTo(grid, 12);
        View top = main.findViewById(R.id.allwallpaper_top);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        relayout(grid);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(0, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void tapOpensTheSliderOnlineAndWarnsOffline() {
        TestData.seed("All Wallpaper", "Animal", 3);
        MainActivity main = startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        tap(grid, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnImageSlider.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", 0));
        assertEquals("k01", intent.getStringExtra("key"));
        assertEquals("All Wallpaper", intent.getStringExtra("allwallpaper"));

        offline();
        tap(grid, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(showsText(main.getWindow().getDecorView(), "Check Internet Connection"));
    }

    @Test
    public void barSwapsScreensAndIconsAndIgnoresASecondTap() {
        TestData.seed("Premium Wallpaper", "Premium Wallpaper", 2);
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof AllWallpaper);

        tapBar(main, "HOT");
        assertTrue(shown(main) instanceof HotFragment);
        assertEquals(R.drawable.ic_whatshot_black_24dp, iconOf(main, "HOT"));

        tapBar(main, "FAVORITES");
        Fragment favorites = shown(main);
        assertTrue(favorites instanceof FavoritesFragment);
        assertEquals(R.drawable.ic_star_black_24dp, iconOf(main, "FAVORITES"));
        assertEquals(R.drawable.ic_outline_whatshot_24, iconOf(main, "HOT"));
        tapBar(main, "FAVORITES");
        assertSame(favorites, shown(main));

        tapBar(main, "PREMIUM");
        assertTrue(shown(main) instanceof PremiumFragment);
        assertEquals(R.drawable.ic_star_border_white_24dp, iconOf(main, "FAVORITES"));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.gridview_premium)).getAdapter().getItemCount());

        tapBar(main, "DOUBLE");
        assertTrue(shown(main) instanceof DoubleWallpaperFragment);

        tapBar(main, "centre");
        assertTrue(shown(main) instanceof AllWallpaper);
    }

    @Test
    public void aNewHomeScreenStartsWithTheBarOnHome() {
        MainActivity main = startMain();
        tapBar(main, "FAVORITES");
        chooseMenu(main, "Home");
        TestData.idle();
        assertTrue(shown(main) instanceof AllWallpaper);
        tapBar(main, "FAVORITES");
        assertTrue(shown(main) instanceof FavoritesFragment);
    }

    @Test
    public void hotSaysNotAvailableOnAnEmptyNode() {
        MainActivity main = startMain();
        tapBar(main, "HOT");
        assertEquals(View.VISIBLE, main.findViewById(R.id.hot_noavailable).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hot_progressbar).getVisibility());
    }

    @Test
    public void favoritesShowsTheUsersFavoritesAndRefreshRereadsThem() throws Exception {
        MainActivity main = startMain();
        TestData.db().child("favorites").child(MainActivity.USERKEY).child("k01").setValue(TestData.model("k01", "Animal"));
        TestData.db().child("favorites").child("someoneelse").child("k02").setValue(TestData.model("k02", "Animal"));
        tapBar(main, "FAVORITES");
        GridView grid = main.findViewById(R.id.gridview_favorites);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.favorites_nofav).getVisibility());

        TestData.db().child("favorites").child(MainActivity.USERKEY).child("k03").setValue(TestData.model("k03", "Art"));
        pullToRefresh(main.findViewById(R.id.favorites_refreshlayout));
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void favoritesSaysNoneWhenEmptyOrWithoutAUserKey() {
        MainActivity main = startMain();
        tapBar(main, "FAVORITES");
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_nofav).getVisibility());

        MainActivity.USERKEY = null;
        tapBar(main, "centre");
        tapBar(main, "FAVORITES");
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_nofav).getVisibility());
    }

    @Test
    public void wifiLossWhileStartedSaysCheckInternetConnection() {
        startMain();
        offline();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        TestData.idle();
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
