/*
 * Drives MainActivity under Robolectric and checks the category grids that its options menu opens,
 * along with the Hot and Premium grids, which page the same way. Each test starts in setUp, which
 * resets TestData and empties every screen's static image list. The test then seeds database
 * nodes, opens a screen through open(), and reaches the shown fragment's public recyclerView and
 * static imageModels fields by reflection through shown(), grid() and held(). The lists are
 * static, so without setUp an item from an earlier test or an earlier instance would still be
 * counted. The paging checks expect a first page of 15 entries, and later pages must not repeat an
 * entry.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Premium.PremiumFragment;
import com.dradaza.ultra.ui_bottom.Abstract.AbstractFragment;
import com.dradaza.ultra.ui_bottom.Alone.AloneFragment;
import com.dradaza.ultra.ui_bottom.Animals.AnimalsFragment;
import com.dradaza.ultra.ui_bottom.Anime.AnimeFragment;
import com.dradaza.ultra.ui_bottom.Art.ArtFragment;
import com.dradaza.ultra.ui_bottom.Black.BlackFragment;
import com.dradaza.ultra.ui_bottom.Cars.CarsFragment;
import com.dradaza.ultra.ui_bottom.Dark.DarkFragment;
import com.dradaza.ultra.ui_bottom.Flowers.FlowersFragment;
import com.dradaza.ultra.ui_bottom.Girls.GirlsFragment;
import com.dradaza.ultra.ui_bottom.Holidays.HolidaysFragment;
import com.dradaza.ultra.ui_bottom.Love.LoveFragment;
import com.dradaza.ultra.ui_bottom.Masks.MasksFragment;
import com.dradaza.ultra.ui_bottom.Men.MenFragment;
import com.dradaza.ultra.ui_bottom.Minimalism.MinimalismFragment;
import com.dradaza.ultra.ui_bottom.Motorcycles.MotorcyclesFragment;
import com.dradaza.ultra.ui_bottom.Music.MusicFragment;
import com.dradaza.ultra.ui_bottom.Nature.NatureFragment;
import com.dradaza.ultra.ui_bottom.Neon.NeonFragment;
import com.dradaza.ultra.ui_bottom.Others.OthersFragment;
import com.dradaza.ultra.ui_bottom.Space.SpaceFragment;
import com.dradaza.ultra.ui_bottom.Sport.SportFragment;
import com.dradaza.ultra.ui_bottom.Summer.SummerFragment;
import com.dradaza.ultra.ui_bottom.Technologies.TechnologiesFragment;
import com.dradaza.ultra.ui_bottom.Textures.TexturesFragment;
import com.dradaza.ultra.ui_bottom.Vector.VectorFragment;
import com.dradaza.ultra.ui_bottom.White.WhiteFragment;
import com.dradaza.ultra.ui_bottom.Winter.WinterFragment;
import com.dradaza.ultra.ui_bottom.three_d.Three_d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The category screens as MainActivity's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {

    /** Every category screen; the slider's branch names are the nodes they read. */
    private static final Class<?>[] SCREENS = {AbstractFragment.class, AloneFragment.class,
            AnimalsFragment.class, AnimeFragment.class, ArtFragment.class, BlackFragment.class,
            CarsFragment.class, DarkFragment.class, FlowersFragment.class, GirlsFragment.class,
            HolidaysFragment.class, LoveFragment.class, MasksFragment.class, MenFragment.class,
            MinimalismFragment.class, MotorcyclesFragment.class, MusicFragment.class,
            NatureFragment.class, NeonFragment.class, OthersFragment.class, SpaceFragment.class,
            SportFragment.class, SummerFragment.class, TechnologiesFragment.class,
            TexturesFragment.class, Three_d.class, VectorFragment.class, WhiteFragment.class,
            WinterFragment.class};
    /**
     * Listed in the same order as SCREENS. Each name is both the menu title that opens the screen
     * and the node seeded under images, so AnimalsFragment reads "Animal" and Three_d reads "3D".
     */
    private static final String[] CATEGORIES = {"Abstract", "Alone", "Animal", "Anime", "Art",
            "Black", "Cars", "Dark", "Flowers", "Girls", "Holidays", "Love", "Masks", "Men",
            "Minimalism", "Motorcycles", "Music", "Nature", "Neon", "Others", "Space", "Sport",
            "Summer", "Technologies", "Textures", "3D", "Vector", "White", "Winter"};
    /** The categories and the two home-bar grids that page the same way, with their nodes. */
    private static final String[] ALL = concat(CATEGORIES, "Hot", "Premium");
    /**
     * Parallel to ALL: the entry at index i of ALL is seeded under ALL_NODES[i]. The two arrays
     * differ only for Premium, whose node is "Premium Wallpaper".
     */
    private static final String[] ALL_NODES = concat(CATEGORIES, "Hot", "Premium Wallpaper");

    /**
     * Kept so a test can take the activity through pause, stop, restart and resume. It stays null
     * until start() runs.
     */
    private ActivityController<MainActivity> controller;
    /**
     * open() calls start() only while this is null, so every screen a test opens shares one
     * MainActivity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        // The screens' static size fields get a fixed 1080 by 1920, since no test here starts
        // SplashScreen.
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        // Every category fragment exposes a public static imageModels field. Each one gets a fresh
        // empty list, so entries left by one test never show in the next.
        for (Class<?> screen : SCREENS) {
            screen.getField("imageModels").set(null, new ArrayList<ImageModel>());
        }
        // Hot and Premium keep the same kind of static list and are emptied the same way.
        HotFragment.imageModels = new ArrayList<>();
        PremiumFragment.imageModels = new ArrayList<>();
        // AnimalsFragment also keeps a private static int named position. It is put back to 0 by
        // reflection so that a value left by an earlier test cannot carry over.
        Field position = AnimalsFragment.class.getDeclaredField("position");
        position.setAccessible(true);
        position.setInt(null, 0);
        // Every test starts online. The offline test switches this off only after its screen is
        // open.
        TestData.online(true);
    }

    @Test
    public void categoryScreenLoadsFirstFifteenAndHidesProgressEvenWhenEmpty() {
        // Twenty seeded entries are more than one first page of 15. The assertions expect keys
        // from k00 upward, so the fifteenth entry is k14.
        TestData.seed("Animal", "Animal", 20);
        open("Animal");
        assertEquals(15, grid().getAdapter().getItemCount());
        assertEquals("k14", AnimalsFragment.imageModels.get(14).getKey());
        assertEquals(View.GONE, activity.findViewById(R.id.animals_progressbar).getVisibility());

        // A second category opened in the same activity goes through the menu again. Nothing is
        // seeded under Black, so the grid is empty, and the progress bar must still end up GONE.
        open("Black");
        assertEquals(0, grid().getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.black_progressbar).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWithoutRepeatingTheLastEntry() {
        TestData.seed("Animal", "Animal", 20);
        open("Animal");
        // Position 14 is the last loaded entry. Reaching it is what the test expects to request
        // the next page, and the idle lets that read finish.
        grid().scrollToPosition(14);
        TestData.idle();
        List<String> keys = new ArrayList<>();
        for (ImageModel model : AnimalsFragment.imageModels) {
            keys.add(model.getKey());
        }
        assertEquals(20, keys.size());
        // Fifteen first-page entries plus k15 through k19 give 20. If the second page repeated
        // k14, the list would hold 21 entries or a duplicate key, and one of these checks would
        // fail.
        assertEquals(20, new HashSet<>(keys).size());
        assertEquals(20, grid().getAdapter().getItemCount());
    }

    @Test
    public void tapOpensTheSliderOnTheCategoryListAtTheTappedItemAndComesBackToIt() {
        TestData.seed("Animal", "Animal", 15);
        open("Animal");
        grid().scrollToPosition(14);
        TestData.idle();
        // The adapter position is read from the last child on screen, because recycled children
        // mean the child index is not the item index.
        int last = grid().getChildCount() - 1;
        int index = grid().getChildAdapterPosition(grid().getChildAt(last));
        TestData.tap(grid(), last);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnImageSlider.class.getName(), intent.getComponent().getClassName());
        assertEquals("Animal", intent.getStringExtra("category"));
        // The slider's position extra is one-based, so item index 14 would be sent as 15. The
        // pager below is zero-based and must sit on the item index itself.
        assertEquals(index + 1, intent.getIntExtra("position", 0));
        // Keys are the item index padded to two digits, as in k14.
        assertEquals(String.format("k%02d", index), intent.getStringExtra("key"));
        // The slider is built from the very intent the tap produced. Its pager must hold the whole
        // Animal list of 15 and open on the tapped item.
        OnImageSlider slider = Robolectric.buildActivity(OnImageSlider.class, intent).setup().get();
        ViewPager pager = slider.findViewById(R.id.onimage_viewpagerslider);
        assertEquals(15, pager.getAdapter().getCount());
        assertEquals(index, pager.getCurrentItem());

        // The grid is scrolled back to the top and the activity goes through a full
        // pause-to-resume cycle. Afterwards the tapped item must be within the visible range
        // again, so the screen brings the scroll back on return.
        grid().scrollToPosition(0);
        TestData.idle();
        controller.pause().stop().restart().start().resume();
        TestData.idle();
        assertTrue(((GridLayoutManager) grid().getLayoutManager()).findLastVisibleItemPosition() >= index);
    }

    @Test
    public void offlineTapSaysCheckInternetConnection() {
        TestData.seed("Animal", "Animal", 3);
        open("Animal");
        // Going offline after the grid is loaded sends the tap down the offline path. No activity
        // starts, and the message appears in a snackbar rather than a toast.
        TestData.online(false);
        TestData.tap(grid(), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Check Internet Connection", TestData.text(activity.findViewById(com.google.android.material.R.id.snackbar_text)));
    }

    @Test
    public void everyCategoryInTheMenuShowsItsOwnNodeAlsoWhenOpenedAgain() throws Exception {
        // Each category gets one entry whose key is the category name itself. A screen that read
        // some other node would then fail the key check below.
        for (String category : CATEGORIES) {
            ImageModel model = new ImageModel();
            model.setKey(category);
            model.setCategory(category);
            model.setImageurl("stubs/img/red.png");
            TestData.db().child("images").child(category).child(category).setValue(model);
        }
        start();
        // The options menu is inflated into a RoboMenu so its titles can be matched to category
        // names and each item selected directly.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        // The second pass opens new instances over the cached static lists.
        for (int pass = 0; pass < 2; pass++) {
            for (String category : CATEGORIES) {
                assertTrue("menu lacks " + category, titles.contains(category));
                assertTrue(TestData.select(activity, menu.getItem(titles.indexOf(category))));
                // Exactly one entry must show. A screen that read another node, or added to a list
                // left over from the first pass, fails here.
                assertEquals(category, 1, grid().getAdapter().getItemCount());
                @SuppressWarnings("unchecked")
                List<ImageModel> shown = (List<ImageModel>) shown().getClass().getField("imageModels").get(null);
                assertEquals(category, shown.get(0).getKey());
            }
        }
    }

    @Test
    public void aDeniedFirstReadStopsTheSpinnerAndSaysWhy() throws Exception {
        // Every read under images fails. The loop opens all 29 categories, then Hot and Premium,
        // all in the same activity.
        FirebaseDatabase.getInstance().denyReads("images");
        start();
        for (String category : ALL) {
            // The toast record is cleared for each screen, so the message checked below comes from
            // the screen just opened.
            ShadowToast.reset();
            open(category);
            // progressBar is a private field of each screen class, so it is read by reflection
            // from the instance now shown.
            Field progress = shown().getClass().getDeclaredField("progressBar");
            progress.setAccessible(true);
            assertEquals(category, View.GONE, ((View) progress.get(shown())).getVisibility());
            assertEquals(category, "Permission denied", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void scrollingPastTheLastPageStopsAskingForMore() {
        for (int i = 0; i < ALL.length; i++) {
            // Sixteen entries per node make one full page of 15 plus a second page holding a
            // single new entry.
            TestData.seed(ALL_NODES[i], ALL_NODES[i], 16);
        }
        start();
        for (String category : ALL) {
            open(category);
            // Scrolling to 14 fetches the second page. Scrolling on to 15 reaches the end of all
            // the data.
            grid().scrollToPosition(14);
            TestData.idle();
            grid().scrollToPosition(15);
            TestData.idle();
            // held() returns the static list itself, not a copy, so a page written in later would
            // change what index 15 holds.
            List<ImageModel> held = held();
            ImageModel last = held.get(15);
            // A one-pixel scroll up and back down fires the scroll listener again at the end. The
            // object at index 15 must be the same one, and the count must still be 16, so no
            // further page was applied.
            grid().scrollBy(0, -1);
            grid().scrollBy(0, 1);
            TestData.idle();
            assertSame(category + " keeps asking for pages", last, held.get(15));
            assertEquals(category, 16, grid().getAdapter().getItemCount());
        }
    }

    private void start() {
        // setup() takes MainActivity through create, start and resume. The idle afterwards lets
        // the first reads finish before the test looks at any grid.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestData.idle();
    }

    private void open(String title) {
        if (activity == null) {
            start();
        }
        // Categories go through the menu via TestData.chooseMenu, which must report success. Hot
        // and Premium are instead put straight into main_container with commitNow and then idled.
        if (title.equals("Hot") || title.equals("Premium")) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container,
                    title.equals("Hot") ? new HotFragment() : new PremiumFragment()).commitNow();
            TestData.idle();
            return;
        }
        assertTrue(TestData.chooseMenu(activity, title));
    }

    /**
     * Returns whatever fragment main_container holds at this moment. Each open() replaces it, so
     * callers read it again after every open.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Reads the public recyclerView field of the shown fragment. A reflection failure, or a grid
     * whose adapter is not yet set, is reported as a failed assertion.
     */
    private RecyclerView grid() {
        try {
            RecyclerView grid = (RecyclerView) shown().getClass().getField("recyclerView").get(shown());
            assertNotNull(shown().getClass().getSimpleName() + " shows no grid", grid.getAdapter());
            return grid;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<ImageModel> held() {
        try {
            // imageModels is static, so it is read with a null receiver.
            return (List<ImageModel>) shown().getClass().getField("imageModels").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Copies first into a new list and appends the rest, leaving the input arrays unchanged. With
     * CATEGORIES this makes ALL and ALL_NODES 31 entries long.
     */
    private static String[] concat(String[] first, String... more) {
        List<String> all = new ArrayList<>(java.util.Arrays.asList(first));
        all.addAll(java.util.Arrays.asList(more));
        return all.toArray(new String[0]);
    }
}
