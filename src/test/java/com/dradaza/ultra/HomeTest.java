/*
 * Checks the home flow under Robolectric: routing from the first-run screen and the splash screen,
 * the stored user key, and the All Wallpaper grid with its paging and back-to-top button. It also
 * covers the bottom bar's screens and icons, the favourites screen with its refresh, and the
 * warning when Wi-Fi is lost. setUp empties the static image lists that the home screens share
 * across instances, so each test sees only what it seeds. Grids are moved with scrollTo and
 * relayout, which force a measure and layout pass so that scroll listeners and paging run without
 * a real frame.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.GridView;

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
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // The four home lists are static and outlive activities, so they are emptied before every
        // test.
        TestData.reset();
        AllWallpaper.imageModels.clear();
        PremiumFragment.imageModels.clear();
        HotFragment.imageModels.clear();
        FavoritesFragment.imageModels.clear();
    }

    /**
     * Home sections sit in fragmentlayout_home, not in main_container.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout_home);
    }

    /**
     * Gives the icon resource id on the named bar item, used to tell selected icons from
     * unselected ones.
     */
    private static int iconOf(MainActivity main, String name) {
        return TestData.icon(TestData.barItem(main, name));
    }

    /**
     * scrollToPosition only requests a layout. relayout performs it so the grid's scroll listeners
     * see the new position.
     */
    static void scrollTo(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        relayout(grid);
    }

    static void relayout(RecyclerView grid) {
        // Re-measures with the grid's current size as EXACTLY specs and lays it out in place. The
        // idle then lets any read a listener started finish.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        TestData.idle();
    }

    @Test
    public void returningInstallGoesToMainAndFirstActivityStoresTheFlag() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.first_getstart).performClick();
        // The get-start button opens MainActivity and finishes FirstActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Built after that click, SplashScreen must route straight to MainActivity, which depends
        // on the flag the click stored.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userKeyIsMadeOnceAndKeptAcrossStarts() {
        TestData.startMain();
        String key = MainActivity.USERKEY;
        // Clearing the static copy makes the second start find the key again. Getting the same
        // value back shows the key was kept, not made anew.
        MainActivity.USERKEY = null;
        TestData.startMain();
        assertEquals(key, MainActivity.USERKEY);
        assertNotNull(key);
    }

    @Test
    public void allWallpapersShowsFirstPageThenPagesWithoutRepeats() {
        // Twenty entries under All Wallpaper: a first page of 15, then 5 more once the grid
        // reaches index 14, all with distinct keys.
        TestData.seed("All Wallpaper", "Animal", 20);
        MainActivity main = TestData.startMain();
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
    public void allWallpapersStopsReloadingOnceTheLastPageIsIn() {
        TestData.seed("All Wallpaper", "Animal", 20);
        MainActivity main = TestData.startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        scrollTo(grid, 14);
        // A one-element array lets the anonymous observer count calls. onChanged counts whole-list
        // reloads of the adapter.
        final int[] reloads = {0};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        // Going to the end, back up to 10 and down again must not trigger a read that reloads the
        // list. The count stays 20 and no whole-list change is reported.
        scrollTo(grid, 19);
        scrollTo(grid, 10);
        scrollTo(grid, 19);
        assertEquals(20, grid.getAdapter().getItemCount());
        assertEquals(0, reloads[0]);
    }

    @Test
    public void allWallpapersSaysSoWhenTheFirstReadIsDenied() {
        TestData.seed("All Wallpaper", "Animal", 3);
        // Reads under that node fail, so the spinner must stop and the error must appear as a
        // toast.
        FirebaseDatabase.getInstance().denyReads("images/All Wallpaper");
        MainActivity main = TestData.startMain();
        assertEquals(View.GONE, main.findViewById(R.id.allwallpaper_progressbar).getVisibility());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGridRowWhoseImageFailsToLoadStopsItsSpinner() throws Exception {
        ImageModel broken = TestData.model("k00", "Animal");
        // The path points at a file that does not exist, so the row's image load fails.
        broken.setImageurl("/nonexistent/none.png");
        TestData.db().child("images").child("Animal").child("k00").setValue(broken);
        GridView grid = TestData.openGrid("Animal").findViewById(R.id.gridview_imagegrid);
        // The load may finish off the main thread, so the loop sleeps in real time and idles for
        // up to ten seconds until the row spinner is GONE.
        long end = System.currentTimeMillis() + 10000;
        while (grid.getChildAt(0).findViewById(R.id.row_progress).getVisibility() != View.GONE
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            TestData.idle();
        }
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.row_progress).getVisibility());
    }

    @Test
    public void backToTopButtonShowsWhenScrollingUpAndReturnsToTheTop() {
        TestData.seed("All Wallpaper", "Animal", 30);
        MainActivity main = TestData.startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        scrollTo(grid, 14);
        // Scrolling down to the current last item and then up to 12 is an upward move, which must
        // show the button. Clicking it must take the grid back to item 0 and hide the button
        // again.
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
        MainActivity main = TestData.startMain();
        RecyclerView grid = main.findViewById(R.id.recyclerview_allwallpapers);
        TestData.tap(grid, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnImageSlider.class.getName(), intent.getComponent().getClassName());
        // position is one-based: tapping index 1 sends 2 with key k01, and the allwallpaper extra
        // names the node.
        assertEquals(2, intent.getIntExtra("position", 0));
        assertEquals("k01", intent.getStringExtra("key"));
        assertEquals("All Wallpaper", intent.getStringExtra("allwallpaper"));

        // Offline, the same kind of tap starts nothing and shows the warning instead.
        TestData.online(false);
        TestData.tap(grid, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(TestData.shows(main, "Check Internet Connection"));
    }

    @Test
    public void barSwapsScreensAndIconsAndIgnoresASecondTap() {
        // Two Premium entries, so the Premium grid can be checked for a count of 2.
        TestData.seed("Premium Wallpaper", "Premium Wallpaper", 2);
        MainActivity main = TestData.startMain();
        assertTrue(shown(main) instanceof AllWallpaper);

        TestData.tapBar(main, "HOT");
        assertTrue(shown(main) instanceof HotFragment);
        // The selected section shows a filled icon. Leaving it puts the outline icon back, as the
        // HOT check after FAVORITES shows.
        assertEquals(R.drawable.ic_whatshot_black_24dp, iconOf(main, "HOT"));

        TestData.tapBar(main, "FAVORITES");
        Fragment favorites = shown(main);
        assertTrue(favorites instanceof FavoritesFragment);
        assertEquals(R.drawable.ic_star_black_24dp, iconOf(main, "FAVORITES"));
        assertEquals(R.drawable.ic_outline_whatshot_24, iconOf(main, "HOT"));
        // A second tap on the selected item must keep the same fragment instance rather than
        // replace it.
        TestData.tapBar(main, "FAVORITES");
        assertSame(favorites, shown(main));

        TestData.tapBar(main, "PREMIUM");
        assertTrue(shown(main) instanceof PremiumFragment);
        assertEquals(R.drawable.ic_star_border_white_24dp, iconOf(main, "FAVORITES"));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.gridview_premium)).getAdapter().getItemCount());

        TestData.tapBar(main, "DOUBLE");
        assertTrue(shown(main) instanceof DoubleWallpaperFragment);

        // "centre" is the bar's home item and brings AllWallpaper back.
        TestData.tapBar(main, "centre");
        assertTrue(shown(main) instanceof AllWallpaper);
    }

    @Test
    public void backLeavesHomeInsteadOfSteppingThroughEarlierSections() {
        MainActivity main = TestData.startMain();
        TestData.tapBar(main, "HOT");
        TestData.tapBar(main, "FAVORITES");
        TestData.tapBar(main, "PREMIUM");
        // Back from Premium finishes the activity at once, so switching sections on the bar adds
        // no back-stack steps.
        main.onBackPressed();
        TestData.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSectionSwitchFadesTheNewScreenIn() {
        MainActivity main = TestData.startMain();
        TestData.barItem(main, "HOT").performClick();
        // Run the switch now: idling would also play the animation to its end.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main).getView().getAnimation() instanceof AlphaAnimation);
    }

    @Test
    public void aNewHomeScreenStartsWithTheBarOnHome() {
        MainActivity main = TestData.startMain();
        TestData.tapBar(main, "FAVORITES");
        // Choosing Home from the menu builds a new home screen whose bar must start on home.
        // Otherwise the next FAVORITES tap would count as a second tap on an item already selected
        // and be ignored.
        TestData.chooseMenu(main, "Home");
        TestData.idle();
        assertTrue(shown(main) instanceof AllWallpaper);
        TestData.tapBar(main, "FAVORITES");
        assertTrue(shown(main) instanceof FavoritesFragment);
    }

    @Test
    public void hotSaysNotAvailableOnAnEmptyNode() {
        MainActivity main = TestData.startMain();
        // Nothing is seeded under Hot, so the not-available text shows and the spinner is hidden.
        TestData.tapBar(main, "HOT");
        assertEquals(View.VISIBLE, main.findViewById(R.id.hot_noavailable).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hot_progressbar).getVisibility());
    }

    @Test
    public void favoritesShowsTheUsersFavoritesAndRefreshRereadsThem() throws Exception {
        MainActivity main = TestData.startMain();
        // Only entries under this user's key count. The entry under someoneelse must not appear,
        // which leaves a count of 1.
        TestData.db().child("favorites").child(MainActivity.USERKEY).child("k01").setValue(TestData.model("k01", "Animal"));
        TestData.db().child("favorites").child("someoneelse").child("k02").setValue(TestData.model("k02", "Animal"));
        TestData.tapBar(main, "FAVORITES");
        GridView grid = main.findViewById(R.id.gridview_favorites);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.favorites_nofav).getVisibility());

        TestData.db().child("favorites").child(MainActivity.USERKEY).child("k03").setValue(TestData.model("k03", "Art"));
        // After k03 is added, the pull must read the node again and show 2 entries.
        TestData.pullToRefresh(main.findViewById(R.id.favorites_refreshlayout));
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void favoritesSaysNoneWhenEmptyOrWithoutAUserKey() {
        MainActivity main = TestData.startMain();
        TestData.tapBar(main, "FAVORITES");
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_nofav).getVisibility());

        // With no user key the screen must still say none. Going to centre and back to FAVORITES
        // rebuilds the screen while the key is null.
        MainActivity.USERKEY = null;
        TestData.tapBar(main, "centre");
        TestData.tapBar(main, "FAVORITES");
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_nofav).getVisibility());
    }

    @Test
    public void favoritesSaysSoWhenTheReadIsDenied() {
        MainActivity main = TestData.startMain();
        // Reads are denied before the first load, so the spinner must stop and a toast must say
        // why.
        FirebaseDatabase.getInstance().denyReads("favorites");
        TestData.tapBar(main, "FAVORITES");
        assertEquals(View.GONE, main.findViewById(R.id.favorites_progressbar).getVisibility());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesRefreshStopsTheSpinnerAndSaysSoWhenDenied() throws Exception {
        MainActivity main = TestData.startMain();
        TestData.tapBar(main, "FAVORITES");
        // Reads are denied only after the first load, so it is the refresh that fails, and it must
        // stop its refresh spinner.
        FirebaseDatabase.getInstance().denyReads("favorites");
        SwipeRefreshLayout refresh = main.findViewById(R.id.favorites_refreshlayout);
        TestData.pullToRefresh(refresh);
        assertFalse(refresh.isRefreshing());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favoritesRefreshShowsOrHidesTheNoFavouritesText() throws Exception {
        MainActivity main = TestData.startMain();
        TestData.tapBar(main, "FAVORITES");
        View nofav = main.findViewById(R.id.favorites_nofav);
        assertEquals(View.VISIBLE, nofav.getVisibility());

        // One entry added and refreshed in hides the text. Removing the user's whole node and
        // refreshing again brings it back.
        TestData.db().child("favorites").child(MainActivity.USERKEY).child("k01").setValue(TestData.model("k01", "Animal"));
        TestData.pullToRefresh(main.findViewById(R.id.favorites_refreshlayout));
        assertEquals(View.GONE, nofav.getVisibility());

        TestData.db().child("favorites").child(MainActivity.USERKEY).removeValue();
        TestData.pullToRefresh(main.findViewById(R.id.favorites_refreshlayout));
        assertEquals(View.VISIBLE, nofav.getVisibility());
    }

    @Test
    public void wifiLossWhileStartedSaysCheckInternetConnection() {
        TestData.startMain();
        TestData.online(false);
        // With the app offline, a Wi-Fi state broadcast reaches the receiver registered while
        // MainActivity is started, and that receiver toasts the warning.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        TestData.idle();
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
