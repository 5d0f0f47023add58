/*
 * Tests the image slider opened the way each list screen opens it: from the category grid, from
 * All Wallpaper or a category fragment (through tapIntent), and from favourites. setUp empties all
 * five static model lists, because the slider takes its pages from one of them, chosen by the
 * intent's extras. The tests then check paging, favourites, the info dialog, the lock-screen
 * preview, downloads, sharing and swipe gestures, reading results back from the test database, the
 * shadowed services and the views. click drains the queue after each press, so database callbacks
 * have run before the asserts.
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
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Others.OthersFragment;
import com.dradaza.ultra.ui_bottom.favorites.FavoritesFragment;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/** OnImageSlider opened as the grids open it: paging, favourites, info, preview, download, share, swipes. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    /**
     * Every static list the slider can read from is emptied, so a list left filled by one test
     * cannot become the next test's pages.
     */
    @Before
    public void setUp() {
        TestData.reset();
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        AllWallpaper.imageModels = new ArrayList<>();
        HotFragment.imageModels = new ArrayList<>();
        OthersFragment.imageModels = new ArrayList<>();
        FavoritesFragment.imageModels = new ArrayList<>();
        OnImageGridActivity.imageModels = new ArrayList<>();
        TestData.online(true);
    }

    /** Opens the Animal grid, taps item index and opens what the tap starts. */
    private static OnImageSlider openFromGrid(int index) {
        OnImageGridActivity gridActivity = TestData.openGrid("Animal");
        GridView gridView = gridActivity.findViewById(R.id.gridview_imagegrid);
        // No child view is passed; the position and id are what the grid's listener uses to build
        // the slider intent.
        gridView.performItemClick(null, index, index);
        // Starts the slider with the exact intent the grid sent, so its extras match real use.
        return TestData.start(OnImageSlider.class, shadowOf(gridActivity).getNextStartedActivity());
    }

    /** The intent a category grid (e.g. HotFragment) or AllWallpaper sends for item index of list. */
    private static Intent tapIntent(ArrayList<ImageModel> list, int index) {
        ImageModel m = list.get(index);
        // Position is one-based: index 3 is sent as 4, which the slider shows as "4 of". Size is
        // the list's length.
        return new Intent(RuntimeEnvironment.getApplication(), OnImageSlider.class)
                .putExtra("imageurl", m.getImageurl()).putExtra("key", m.getKey())
                .putExtra("downloads", m.getDownloads()).putExtra("hasadv", m.getHasadv())
                .putExtra("category", m.getCategory()).putExtra("position", index + 1)
                .putExtra("size", list.size()).putExtra("imagesize", m.getSize());
    }

    /**
     * Builds count models keyed by category plus index, e.g. models("Hot", 2) gives Hot0 and Hot1,
     * all pointing at the same stub image path.
     */
    private static ArrayList<ImageModel> models(String category, int count) {
        ArrayList<ImageModel> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ImageModel m = new ImageModel();
            m.setKey(category + i);
            m.setCategory(category);
            m.setImageurl("stubs/img/red.png");
            list.add(m);
        }
        return list;
    }

    private static String position(OnImageSlider slider) {
        return TestData.text(slider.findViewById(R.id.onimage_positionslider));
    }

    private static int icon(OnImageSlider slider, int id) {
        return TestData.icon(slider.findViewById(id));
    }

    private static int visibility(OnImageSlider slider, int id) {
        return slider.findViewById(id).getVisibility();
    }

    /**
     * Drains the queue after the click, so favourite writes and reads have landed before the
     * caller asserts.
     */
    private static void click(OnImageSlider slider, int id) {
        slider.findViewById(id).performClick();
        TestData.idle();
    }

    @Test
    public void gridTapOpensSliderAtTheTappedItemAndButtonsPage() {
        TestData.seed("Animal", "Animal", 3);
        OnImageSlider slider = openFromGrid(1);
        ViewPager pager = slider.findViewById(R.id.onimage_viewpagerslider);
        assertEquals(3, pager.getAdapter().getCount());
        // openFromGrid(1) opens pager item 1 (zero-based), which the label shows as "2 of".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 29,857", position(slider));

        // Forward moves to item 2. The two back presses below then return to item 0, so the
        // buttons page one item at a time.
        click(slider, R.id.onimageslider_forward);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3 of 29,857", position(slider));

        click(slider, R.id.onimageslider_back);
        click(slider, R.id.onimageslider_back);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1 of 29,857", position(slider));
    }

    @Test
    public void swipesPageSidewaysOpenTheCategoryGridUpAndCloseDown() {
        TestData.seed("Animal", "Animal", 3);
        OnImageSlider slider = openFromGrid(0);
        ViewPager pager = slider.findViewById(R.id.onimage_viewpagerslider);
        // A fling from x 300 to x 20 is a leftward swipe and moves to the next page, item 1.
        TestData.fling(slider, 300, 235, 20, 235);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 29,857", position(slider));

        // An upward swipe opens the category grid with FLAG_ACTIVITY_REORDER_TO_FRONT, which
        // brings an existing grid activity forward instead of stacking a new one. The slider keeps
        // running.
        TestData.fling(slider, 160, 450, 160, 20);
        Intent grid = shadowOf(slider).getNextStartedActivity();
        assertEquals(OnImageGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("Animal", grid.getStringExtra("category"));
        assertTrue((grid.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(slider.isFinishing());

        // A downward swipe finishes the slider.
        TestData.fling(slider, 160, 20, 160, 450);
        assertTrue(slider.isFinishing());
    }

    @Test
    public void sourceListIsChosenByAllWallpaperThenCategoryIncludingOthers() {
        // The All Wallpaper models are given the category Hot on purpose, so the "allwallpaper"
        // extra is the only thing that can pick that list over HotFragment's.
        AllWallpaper.imageModels = models("Hot", 4);
        HotFragment.imageModels = models("Hot", 2);
        OthersFragment.imageModels = models("Others", 3);

        OnImageSlider all = TestData.start(OnImageSlider.class, tapIntent(AllWallpaper.imageModels, 3).putExtra("allwallpaper", "All Wallpaper"));
        // With "allwallpaper" set, the slider shows all 4 All Wallpaper models even though their
        // category is Hot, so that extra is checked before the category.
        assertEquals(4, ((ViewPager) all.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());
        assertEquals("4 of 29,857", position(all));

        OnImageSlider hot = TestData.start(OnImageSlider.class, tapIntent(HotFragment.imageModels, 1));
        // Without the extra, category Hot selects HotFragment's 2 models.
        assertEquals(2, ((ViewPager) hot.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());

        OnImageSlider others = TestData.start(OnImageSlider.class, tapIntent(OthersFragment.imageModels, 2));
        ViewPager pager = others.findViewById(R.id.onimage_viewpagerslider);
        assertEquals(3, pager.getAdapter().getCount());
        // Category Others selects OthersFragment's 3 models, and position 3 opens item 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void favouritesTapOpensSliderWithoutButtonsOrLowerBar() {
        MainActivity.USERKEY = "user1";
        ImageModel fav = models("Animal", 1).get(0);
        // Two favourites are stored, so the fragment's grid has two items and a tap on index 1
        // opens the second.
        TestData.db().child("favorites").child("user1").child("Animal0").setValue(fav);
        ImageModel fav2 = models("Hot", 1).get(0);
        TestData.db().child("favorites").child("user1").child("Hot0").setValue(fav2);
        // The favourites fragment is hosted in a bare FragmentActivity and committed with
        // commitNow, so its grid exists before the tap.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FavoritesFragment()).commitNow();
        TestData.idle();
        GridView grid = host.findViewById(R.id.gridview_favorites);
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("favorite", intent.getStringExtra("favorite"));

        OnImageSlider slider = TestData.start(OnImageSlider.class, intent);
        assertEquals(2, ((ViewPager) slider.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());
        assertEquals("2 of 29,857", position(slider));
        // In favourites mode the forward and back buttons and the lower bar are hidden, and the
        // star is already filled.
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_forward));
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_back));
        assertEquals(View.GONE, visibility(slider, R.id.onimage_relativeslider));
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));
    }

    @Test
    public void starRemovesAStoredFavouriteAndAddsItsSevenFieldsBack() {
        MainActivity.USERKEY = "user1";
        TestData.seed("Animal", "Animal", 2);
        // The stored value is just a string; only the node's existence makes the star show as
        // filled.
        TestData.db().child("favorites").child("user1").child("k01").setValue("stored");
        OnImageSlider slider = openFromGrid(1);
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        click(slider, R.id.onimage_favoritebtnslider);
        assertNull(TestData.read("favorites/user1/k01"));
        assertEquals(R.drawable.ic_star_border_white_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        // Adding the favourite back writes a full record of exactly seven fields, not the
        // placeholder string that was there before. The size 2000 comes from the seeded k01 image.
        click(slider, R.id.onimage_favoritebtnslider);
        Map<?, ?> saved = (Map<?, ?>) TestData.read("favorites/user1/k01");
        assertEquals(new HashSet<>(Arrays.asList("imageurl", "imageuri", "key", "category", "downloads", "hasadv", "size")),
                saved.keySet());
        assertEquals("k01", saved.get("key"));
        assertEquals(2000L, ((Number) saved.get("size")).longValue());
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));
    }

    @Test
    public void doubleTapAddsTheFavouriteWithTheHeartAndNeverRemovesIt() {
        MainActivity.USERKEY = "user1";
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(0);
        TestData.doubleTap(slider);
        // Right after the double tap, and before the queue is drained, the heart is visible and
        // animating.
        assertEquals(View.VISIBLE, visibility(slider, R.id.onimage_instafavslider));
        assertNotNull(slider.findViewById(R.id.onimage_instafavslider).getAnimation());
        TestData.idle();
        assertEquals("k00", ((Map<?, ?>) TestData.read("favorites/user1/k00")).get("key"));
        // Once the write has run, the heart is hidden again and the star shows the favourite.
        assertEquals(View.GONE, visibility(slider, R.id.onimage_instafavslider));
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        TestData.doubleTap(slider);
        TestData.idle();
        assertNotNull(TestData.read("favorites/user1/k00"));
    }

    @Test
    public void infoShowsCategorySizeAndTheLiveDownloadCount() {
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(1);
        // The counter changes after the slider opens, and the dialog shows 41. So the dialog reads
        // the current stored value rather than a count fixed when the slider opened.
        TestData.db().child("images").child("Animal").child("k01").child("downloads").setValue(41);
        TestData.idle();

        click(slider, R.id.onimage_infobtnslider);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Category : Animal", TestData.text(dialog.findViewById(R.id.infodialog_category)));
        assertEquals("Size : 2 Kb", TestData.text(dialog.findViewById(R.id.infodialog_size)));
        assertEquals("Downloads : 41", TestData.text(dialog.findViewById(R.id.infodialog_downloads)));
        // The info icon turns pink while the dialog is open and returns to black when it closes.
        assertEquals(R.drawable.ic_info_outline_pink_24dp, icon(slider, R.id.onimage_infobtnslider));

        dialog.findViewById(R.id.infodialog_close).performClick();
        TestData.idle();
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.ic_info_outline_black_24dp, icon(slider, R.id.onimage_infobtnslider));
    }

    @Test
    public void lockScreenPreviewHidesControlsShowsTimeAndDateAndATapBringsThemBack() {
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(0);
        click(slider, R.id.onimage_wallpaperbtnslider);
        // These six controls are hidden together by the preview and must all come back together
        // when it is left.
        int[] controls = {R.id.onimage_closebtnslider, R.id.onimage_positionslider, R.id.onimagelinearslider,
                R.id.onimage_relativeslider, R.id.onimageslider_forward, R.id.onimageslider_back};
        for (int id : controls) {
            assertEquals(View.GONE, visibility(slider, id));
        }
        assertEquals(View.VISIBLE, visibility(slider, R.id.onimage_lockrelativeslider));
        // The expected time and date are formatted with the same patterns at assert time, so they
        // match the text the preview filled in just before.
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()),
                TestData.text(slider.findViewById(R.id.onimage_timetxtslider)));
        assertEquals(new SimpleDateFormat("EEE d MMM").format(new Date()),
                TestData.text(slider.findViewById(R.id.onimage_datetxtslider)));

        click(slider, R.id.onimage_lockrelativeslider);
        for (int id : controls) {
            assertEquals(View.VISIBLE, visibility(slider, id));
        }
        assertEquals(View.GONE, visibility(slider, R.id.onimage_lockrelativeslider));
    }

    /**
     * After the preview is left in favourites mode, only the lower bar returns. The paging buttons
     * and the lower relative layout stay hidden as the mode requires.
     */
    @Test
    public void leavingThePreviewInFavouritesModeKeepsButtonsAndLowerBarHidden() {
        FavoritesFragment.imageModels = models("Animal", 2);
        OnImageSlider slider = TestData.start(OnImageSlider.class, tapIntent(FavoritesFragment.imageModels, 0).putExtra("favorite", "favorite"));
        click(slider, R.id.onimage_wallpaperbtnslider);
        click(slider, R.id.onimage_lockrelativeslider);
        assertEquals(View.VISIBLE, visibility(slider, R.id.onimagelinearslider));
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_forward));
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_back));
        assertEquals(View.GONE, visibility(slider, R.id.onimage_relativeslider));
    }

    /** Animal k00, k01 with a web address, as DownloadManager takes only http(s). */
    private static void seedForDownload() {
        TestData.seed("Animal", "Animal", 2);
        // Only k01 gets a web address; k00 keeps the stub path.
        TestData.db().child("images/Animal/k01/imageurl").setValue("https://localhost/k01.png");
    }

    /** Taps download and waits for the background thread's queued file and counter writes. */
    private static ShadowDownloadManager download(OnImageSlider slider) throws InterruptedException {
        click(slider, R.id.onimage_downloadbtnslider);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) slider.getSystemService(Context.DOWNLOAD_SERVICE));
        TestData.awaitText(slider, "Downloaded");
        return downloads;
    }

    @Test
    public void downloadQueuesTheFileAndCountsItInTheCategoryAndAllWallpaper() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestData.seed("All Wallpaper", "Animal", 2);
        seedForDownload();
        // Both the Animal counter and the All Wallpaper counter for k01 reach 2 after one
        // download, and the queued request carries k01's web address.
        ShadowDownloadManager downloads = download(openFromGrid(1));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("Ultra", request.getTitle().toString());
        assertEquals("https://localhost/k01.png", request.getUri().toString());
        assertEquals(2L, ((Number) TestData.read("images/Animal/k01/downloads")).longValue());
        assertEquals(2L, ((Number) TestData.read("images/All Wallpaper/k01/downloads")).longValue());
    }

    @Test
    public void downloadOfAKeyMissingFromAllWallpaperCountsOnlyTheCategory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All Wallpaper is seeded with one image, so k01 is missing there. The download must leave
        // that node absent and count only the category.
        TestData.seed("All Wallpaper", "Animal", 1);
        seedForDownload();
        OnImageSlider slider = openFromGrid(1);
        download(slider);
        assertTrue(TestData.shows(slider, "Downloaded"));
        assertEquals(2L, ((Number) TestData.read("images/Animal/k01/downloads")).longValue());
        assertNull(TestData.read("images/All Wallpaper/k01"));
    }

    @Test
    public void downloadCountsTheTappedImageWhenTheUserSwipesAwayDuringIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        seedForDownload();
        OnImageSlider slider = openFromGrid(1);
        // Swiping right from x 20 to x 300 goes back to item 0 while the download is still
        // running.
        click(slider, R.id.onimage_downloadbtnslider);
        TestData.fling(slider, 20, 235, 300, 235);
        assertEquals("1 of 29,857", position(slider));
        assertTrue(TestData.awaitText(slider, "Downloaded"));
        // The count still goes to k01, the image that was tapped, and not to the page now showing;
        // k00 stays at 0.
        assertEquals(2L, ((Number) TestData.read("images/Animal/k01/downloads")).longValue());
        assertEquals(0L, ((Number) TestData.read("images/Animal/k00/downloads")).longValue());
    }

    @Test
    public void downloadWhoseCountCannotBeReadStopsTheAnimationAndSaysWhy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        seedForDownload();
        OnImageSlider slider = openFromGrid(1);
        // Reads are denied after opening, so only the counter read made during the download fails.
        // That failure must clear the animation and show the database error.
        FirebaseDatabase.getInstance().denyReads("images/Animal/k01/downloads");
        click(slider, R.id.onimage_downloadbtnslider);
        assertTrue(TestData.awaitText(slider, "Permission denied"));
        assertNull(slider.findViewById(R.id.onimage_downloadanimationimg).getAnimation());
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForItAndQueuesNothing() {
        // With the permission denied, the click shows a toast, requests exactly that one
        // permission, and never starts the download animation.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(1);
        click(slider, R.id.onimage_downloadbtnslider);
        assertEquals("You should allow permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(slider).getLastRequestedPermission().requestedPermissions));
        assertNull(slider.findViewById(R.id.onimage_downloadanimationimg).getAnimation());
    }

    @Test
    public void shareOpensAChooserWithTheUrlAndCategorySubjectThenDismissesTheSpinner() {
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(1);
        click(slider, R.id.onimage_sharebtnslider);
        Intent chooser = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is k01's stub image path, because this test does not call
        // seedForDownload.
        assertEquals("stubs/img/red.png", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ultra Animal Wallpapers", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share flow showed an IOSDialog spinner, and that spinner has been dismissed by the
        // time the chooser has started.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof IOSDialog);
        assertTrue(ShadowDialog.getShownDialogs().contains(spinner));
        assertFalse(spinner.isShowing());
    }
}
