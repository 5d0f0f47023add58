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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Others.OthersFragment;
import com.dradaza.ultra.ui_bottom.favorites.FavoritesFragment;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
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
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the Animal grid, taps item index and opens what the tap starts. */
    private static OnImageSlider openFromGrid(int index) {
        Intent grid = new Intent(RuntimeEnvironment.getApplication(), OnImageGridActivity.class)
                .putExtra("category", "Animal");
        OnImageGridActivity gridActivity = Robolectric.buildActivity(OnImageGridActivity.class, grid).setup().get();
        TestData.idle();
        GridView gridView = gridActivity.findViewById(R.id.gridview_imagegrid);
        gridView.performItemClick(null, index, index);
        return open(shadowOf(gridActivity).getNextStartedActivity());
    }

    private static OnImageSlider open(Intent intent) {
        OnImageSlider slider = Robolectric.buildActivity(OnImageSlider.class, intent).setup().get();
        TestData.idle();
        return slider;
    }

    /** The intent a category grid (e.g. HotFragment) or AllWallpaper sends for item index of list. */
    private static Intent tapIntent(ArrayList<ImageModel> list, int index) {
        ImageModel m = list.get(index);
        return new Intent(RuntimeEnvironment.getApplication(), OnImageSlider.class)
                .putExtra("imageurl", m.getImageurl()).putExtra("key", m.getKey())
                .putExtra("downloads", m.getDownloads()).putExtra("hasadv", m.getHasadv())
                .putExtra("category", m.getCategory()).putExtra("position", index + 1)
                .putExtra("size", list.size()).putExtra("imagesize", m.getSize());
    }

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
        return ((TextView) slider.findViewById(R.id.onimage_positionslider)).getText().toString();
    }

    private static int icon(OnImageSlider slider, int id) {
        return shadowOf(((ImageView) slider.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(OnImageSlider slider, int id) {
        return slider.findViewById(id).getVisibility();
    }

    /** A finger drag from (x1,y1) to (x2,y2) in 60 ms, given to the activity as the screen gives it. */
    private static void fling(OnImageSlider slider, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        TestData.idle();
    }

    private static void doubleTap(OnImageSlider slider) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 240, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 160, 240, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 160, 240, 0));
    }

    private static void click(OnImageSlider slider, int id) {
        slider.findViewById(id).performClick();
        TestData.idle();
    }

    private static Object read(String path) {
        final Object[] out = new Object[1];
        TestData.db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestData.idle();
        return out[0];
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
    public void gridTapOpensSliderAtTheTappedItemAndButtonsPage() {
        TestData.seed("Animal", "Animal", 3);
        OnImageSlider slider = openFromGrid(1);
        ViewPager pager = slider.findViewById(R.id.onimage_viewpagerslider);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 29,857", position(slider));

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
        fling(slider, 300, 235, 20, 235);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 29,857", position(slider));

        fling(slider, 160, 450, 160, 20);
        Intent grid = shadowOf(slider).getNextStartedActivity();
        assertEquals(OnImageGridActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("Animal", grid.getStringExtra("category"));
        assertTrue((grid.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertFalse(slider.isFinishing());

        fling(slider, 160, 20, 160, 450);
        assertTrue(slider.isFinishing());
    }

    @Test
    public void sourceListIsChosenByAllWallpaperThenCategoryIncludingOthers() {
        AllWallpaper.imageModels = models("Hot", 4);
        HotFragment.imageModels = models("Hot", 2);
        OthersFragment.imageModels = models("Others", 3);

        OnImageSlider all = open(tapIntent(AllWallpaper.imageModels, 3).putExtra("allwallpaper", "All Wallpaper"));
        assertEquals(4, ((ViewPager) all.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());
        assertEquals("4 of 29,857", position(all));

        OnImageSlider hot = open(tapIntent(HotFragment.imageModels, 1));
        assertEquals(2, ((ViewPager) hot.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());

        OnImageSlider others = open(tapIntent(OthersFragment.imageModels, 2));
        ViewPager pager = others.findViewById(R.id.onimage_viewpagerslider);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void favouritesTapOpensSliderWithoutButtonsOrLowerBar() {
        MainActivity.USERKEY = "user1";
        ImageModel fav = models("Animal", 1).get(0);
        TestData.db().child("favorites").child("user1").child("Animal0").setValue(fav);
        ImageModel fav2 = models("Hot", 1).get(0);
        TestData.db().child("favorites").child("user1").child("Hot0").setValue(fav2);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FavoritesFragment()).commitNow();
        TestData.idle();
        GridView grid = host.findViewById(R.id.gridview_favorites);
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("favorite", intent.getStringExtra("favorite"));

        OnImageSlider slider = open(intent);
        assertEquals(2, ((ViewPager) slider.findViewById(R.id.onimage_viewpagerslider)).getAdapter().getCount());
        assertEquals("2 of 29,857", position(slider));
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_forward));
        assertEquals(View.GONE, visibility(slider, R.id.onimageslider_back));
        assertEquals(View.GONE, visibility(slider, R.id.onimage_relativeslider));
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));
    }

    @Test
    public void starRemovesAStoredFavouriteAndAddsItsSevenFieldsBack() {
        MainActivity.USERKEY = "user1";
        TestData.seed("Animal", "Animal", 2);
        TestData.db().child("favorites").child("user1").child("k01").setValue("stored");
        OnImageSlider slider = openFromGrid(1);
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        click(slider, R.id.onimage_favoritebtnslider);
        assertNull(read("favorites/user1/k01"));
        assertEquals(R.drawable.ic_star_border_white_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        click(slider, R.id.onimage_favoritebtnslider);
        Map<?, ?> saved = (Map<?, ?>) read("favorites/user1/k01");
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
        doubleTap(slider);
        assertEquals(View.VISIBLE, visibility(slider, R.id.onimage_instafavslider));
        assertNotNull(slider.findViewById(R.id.onimage_instafavslider).getAnimation());
        TestData.idle();
        assertEquals("k00", ((Map<?, ?>) read("favorites/user1/k00")).get("key"));
        assertEquals(View.GONE, visibility(slider, R.id.onimage_instafavslider));
        assertEquals(R.drawable.ic_star_black_24dp, icon(slider, R.id.onimage_favoritebtnslider));

        doubleTap(slider);
        TestData.idle();
        assertNotNull(read("favorites/user1/k00"));
    }

    @Test
    public void infoShowsCategorySizeAndTheLiveDownloadCount() {
        TestData.seed("Animal", "Animal", 2);
        OnImageSlider slider = openFromGrid(1);
        TestData.db().child("images").child("Animal").child("k01").child("downloads").setValue(41);
        TestData.idle();

        click(slider, R.id.onimage_infobtnslider);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Category : Animal", ((TextView) dialog.findViewById(R.id.infodialog_category)).getText().toString());
        assertEquals("Size : 2 Kb", ((TextView) dialog.findViewById(R.id.infodialog_size)).getText().toString());
        assertEquals("Downloads : 41", ((TextView) dialog.findViewById(R.id.infodialog_downloads)).getText().toString());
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
        int[] controls = {R.id.onimage_closebtnslider, R.id.onimage_positionslider, R.id.onimagelinearslider,
                R.id.onimage_relativeslider, R.id.onimageslider_forward, R.id.onimageslider_back};
        for (int id : controls) {
            assertEquals(View.GONE, visibility(slider, id));
        }
        assertEquals(View.VISIBLE, visibility(slider, R.id.onimage_lockrelativeslider));
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()),
                ((TextView) slider.findViewById(R.id.onimage_timetxtslider)).getText().toString());
        assertEquals(new SimpleDateFormat("EEE d MMM").format(new Date()),
                ((TextView) slider.findViewById(R.id.onimage_datetxtslider)).getText().toString());

        click(slider, R.id.onimage_lockrelativeslider);
        for (int id : controls) {
            assertEquals(View.VISIBLE, visibility(slider, id));
        }
        assertEquals(View.GONE, visibility(slider, R.id.onimage_lockrelativeslider));
    }

    /** Animal k00, k01 with a web address, as DownloadManager takes only http(s). */
    private static void seedForDownload() {
        TestData.seed("Animal", "Animal", 2);
        TestData.db().child("images/Animal/k01/imageurl").setValue("https://localhost/k01.png");
    }

    /** Taps download and waits for the background thread's queued file and counter writes. */
    private static ShadowDownloadManager download(OnImageSlider slider) throws InterruptedException {
        click(slider, R.id.onimage_downloadbtnslider);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) slider.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < 100 && !shows(slider.getWindow().getDecorView(), "Downloaded"); i++) {
            Thread.sleep(50);
            TestData.idle();
        }
        return downloads;
    }

    @Test
    public void downloadQueuesTheFileAndCountsItInTheCategoryAndAllWallpaper() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestData.seed("All Wallpaper", "Animal", 2);
        seedForDownload();
        ShadowDownloadManager downloads = download(openFromGrid(1));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("Ultra", request.getTitle().toString());
        assertEquals("https://localhost/k01.png", request.getUri().toString());
        assertEquals(2L, ((Number) read("images/Animal/k01/downloads")).longValue());
        assertEquals(2L, ((Number) read("images/All Wallpaper/k01/downloads")).longValue());
    }

    @Test
    public void downloadOfAKeyMissingFromAllWallpaperCountsOnlyTheCategory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestData.seed("All Wallpaper", "Animal", 1);
        seedForDownload();
        OnImageSlider slider = openFromGrid(1);
        download(slider);
        assertTrue(shows(slider.getWindow().getDecorView(), "Downloaded"));
        assertEquals(2L, ((Number) read("images/Animal/k01/downloads")).longValue());
        assertNull(read("images/All Wallpaper/k01"));
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForItAndQueuesNothing() {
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
        assertEquals("stubs/img/red.png", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ultra Animal Wallpapers", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof IOSDialog);
        assertTrue(ShadowDialog.getShownDialogs().contains(spinner));
        assertFalse(spinner.isShowing());
    }
}
