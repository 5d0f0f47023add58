/*
 * Shows a swipeable full-screen pager over a list of ImageModel entries, with controls to mark the
 * current image as a favorite, view its details, preview it as a lock screen, share its URL and
 * download it. The list is a static list held by another screen, chosen by the intent extras. The
 * 1-based imgposition tracks the shown page, and the actions read the current image through it.
 * Favorites and download counters live in Firebase Realtime Database under favorites/<user key>
 * and images/<category>/<key>, read with one-time listeners whose callbacks look up the image. A
 * download first goes through a rewarded or interstitial ad when one is loaded, then hands the URL
 * to DownloadManager and raises the counters, while swipe and double-tap gestures reach onSwipe
 * and onDoubleTap through a SimpleGestureFilter fed from dispatchTouchEvent.
 */
package com.dradaza.ultra.Slider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dradaza.ultra.ImageModel;
import com.dradaza.ultra.MainActivity;
import com.dradaza.ultra.MyBounceInterpolator;
import com.dradaza.ultra.OnImageGridActivity;
import com.dradaza.ultra.R;
import com.dradaza.ultra.SimpleGestureFilter;
import com.dradaza.ultra.SingleMediaScanner;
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
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Love.LoveFragment;
import com.dradaza.ultra.ui_bottom.Masks.MasksFragment;
import com.dradaza.ultra.ui_bottom.Men.MenFragment;
import com.dradaza.ultra.ui_bottom.Minimalism.MinimalismFragment;
import com.dradaza.ultra.ui_bottom.Motorcycles.MotorcyclesFragment;
import com.dradaza.ultra.ui_bottom.Music.MusicFragment;
import com.dradaza.ultra.ui_bottom.Nature.NatureFragment;
import com.dradaza.ultra.ui_bottom.Neon.NeonFragment;
import com.dradaza.ultra.ui_bottom.Others.OthersFragment;
import com.dradaza.ultra.ui_bottom.Premium.PremiumFragment;
import com.dradaza.ultra.ui_bottom.Space.SpaceFragment;
import com.dradaza.ultra.ui_bottom.Sport.SportFragment;
import com.dradaza.ultra.ui_bottom.Summer.SummerFragment;
import com.dradaza.ultra.ui_bottom.Technologies.TechnologiesFragment;
import com.dradaza.ultra.ui_bottom.Textures.TexturesFragment;
import com.dradaza.ultra.ui_bottom.Vector.VectorFragment;
import com.dradaza.ultra.ui_bottom.White.WhiteFragment;
import com.dradaza.ultra.ui_bottom.Winter.WinterFragment;
import com.dradaza.ultra.ui_bottom.favorites.FavoritesFragment;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.dradaza.ultra.ui_bottom.three_d.Three_d;
import com.dradaza.ultra.wifiStateReceiver;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Random;

/**
 * Implements SimpleGestureListener so that the SimpleGestureFilter created at the end of onCreate
 * can call onSwipe and onDoubleTap back on this activity.
 */
public class OnImageSlider extends AppCompatActivity implements SimpleGestureFilter.SimpleGestureListener {
    /**
     * Holds the category extra from the launching intent; ShareImage puts it in the share subject,
     * and loadimages reads it again before querying.
     */
    String category_st;
    /**
     * imgposition is 1-based: it is the ViewPager index plus one. Every list lookup in this class
     * uses imgposition-1 (downloadFile the copy taken when it starts), and the position text shows
     * imgposition as it is.
     */
    public static int imgposition;
    ViewPager viewPager;
    TextView positiontxt;
    public static int premiumad_count=4;
    ImageModel imageModel;
    ImageView downloadanimation_img;
    /**
     * After onCreate, this field points at a list owned by another screen, not a copy, so entries
     * added or removed there are seen by the lookups here.
     */
    ArrayList<ImageModel> imageModels;
    ViewPagerAdapter photoViewAdapter;
    ImageButton exit, info,download,share,setwallpaper,favorite,backward,forward;
    ImageView instaimg;
    LinearLayout linearLayout;
    RelativeLayout relativeLayout,lockrelative,mainrelative;
    /**
     * Root reference of the Realtime Database, taken once when the activity object is built; every
     * read and write in this class starts from it with child paths.
     */
    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    /**
     * Loaded once in onCreate; the download button shows it only when no rewarded ad is loaded.
     */
    private InterstitialAd mInterstitialAd;
    IOSDialog iosDialog,sharedialog;
    TextView daatetxtview,timetxtview;
    /**
     * wall_count is 0 while the normal controls show and 1 while the lock-screen preview is up;
     * the set-wallpaper and overlay listeners each act only in their own state and then flip it.
     */
    public int touch_count=0,wall_count=0;
    /**
     * Hold the time and date text last written into the preview by the set-wallpaper listener.
     */
    String timest,datest;
    Animation fadein,fadeout;
    private AdView mAdView;
    int index;
    /**
     * Created at the end of onCreate only when a list was found, and null otherwise, which is why
     * dispatchTouchEvent checks it before use.
     */
    private SimpleGestureFilter detector;
    private GestureDetector gestureDetector;
    /**
     * Created and loaded in onCreate; the download button prefers it over the interstitial when
     * both are ready.
     */
    private RewardedAd rewardedAd;

    View.OnTouchListener gestureListener;

    /**
     * Receives Wi-Fi state broadcasts while registered, which is between onStart and onStop.
     */
    private wifiStateReceiver receiver=new wifiStateReceiver();


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_image_slider);

        // Starts as an empty list so that when no branch below matches, the pager still gets a
        // non-null list, just with no pages.
        imageModels = new ArrayList<>();

        downloadanimation_img=findViewById(R.id.onimage_downloadanimationimg);
        backward=findViewById(R.id.onimageslider_back);
        forward=findViewById(R.id.onimageslider_forward);
        mainrelative=findViewById(R.id.onimageslider_rel);
        lockrelative=findViewById(R.id.onimage_lockrelativeslider);
        relativeLayout=findViewById(R.id.onimage_relativeslider);
        linearLayout=findViewById(R.id.onimagelinearslider);
        exit=findViewById(R.id.onimage_closebtnslider);
        info=findViewById(R.id.onimage_infobtnslider);
        instaimg=findViewById(R.id.onimage_instafavslider);
        download=findViewById(R.id.onimage_downloadbtnslider);
        positiontxt=findViewById(R.id.onimage_positionslider);
        share=findViewById(R.id.onimage_sharebtnslider);
        setwallpaper=findViewById(R.id.onimage_wallpaperbtnslider);
        timetxtview=findViewById(R.id.onimage_timetxtslider);
        daatetxtview=findViewById(R.id.onimage_datetxtslider);
        favorite=findViewById(R.id.onimage_favoritebtnslider);


        category_st = getIntent().getStringExtra("category");
        // position is sent 1-based; with no extra it falls back to 0.
        imgposition=getIntent().getIntExtra("position",0);

        // These extras pick the source list and are tested in order, so the all-wallpaper, grid
        // and favorites flags win over the category name when several are present.
        final String all_wallpaper_st =getIntent().getStringExtra("allwallpaper");
        final String onimagegrid=getIntent().getStringExtra("onimagegrid");
        // The same category extra as category_st, read again as a final local for the branches
        // below.
        final String cagetory=getIntent().getStringExtra("category");

        final String fav_st=getIntent().getStringExtra("favorite");

        if (all_wallpaper_st!=null && all_wallpaper_st.equals("All Wallpaper")) {
            // Plain assignment shares AllWallpaper's list object instead of copying its entries.
            imageModels=AllWallpaper.imageModels;
        } else if (onimagegrid!=null && onimagegrid.equals("1")){
            imageModels=OnImageGridActivity.imageModels;
        } else if (fav_st!=null && fav_st.equals("favorite")){
            imageModels=FavoritesFragment.imageModels;
            // Favorites mode hides the step buttons and the bar held by relativeLayout from the
            // start.
            forward.setVisibility(View.GONE);
            backward.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
        }
        else if (cagetory.equals("Hot")){
            imageModels=HotFragment.imageModels;
        }
        else if (cagetory.equals("Premium Wallpaper")){
            imageModels=PremiumFragment.imageModels;
        }
        else if (cagetory.equals("Abstract")){
            imageModels=AbstractFragment.imageModels;
        }
        else if (cagetory.equals("Alone")){
            imageModels=AloneFragment.imageModels;
        }
        else if (cagetory.equals("Animal")){
            imageModels=AnimalsFragment.imageModels;
        }
        else if (cagetory.equals("Anime")){
            imageModels=AnimeFragment.imageModels;
        }
        else if (cagetory.equals("Art")){
            imageModels=ArtFragment.imageModels;
        }
        else if (cagetory.equals("Black")){
            imageModels=BlackFragment.imageModels;
        }
        else if (cagetory.equals("Cars")){
            imageModels=CarsFragment.imageModels;

        }
        else if (cagetory.equals("Dark")){
            imageModels= DarkFragment.imageModels;
        }
        else if (cagetory.equals("Flowers")){
            imageModels=FlowersFragment.imageModels;
        }
        else if (cagetory.equals("Girls")){
            imageModels=GirlsFragment.imageModels;
        }
        else if (cagetory.equals("Holidays")){
            imageModels=HolidaysFragment.imageModels;
        }
        else if (cagetory.equals("Love")){
            imageModels=LoveFragment.imageModels;
        }
        else if (cagetory.equals("Masks")){
            imageModels=MasksFragment.imageModels;
        }
        else if (cagetory.equals("Men")){
            imageModels=MenFragment.imageModels;
        }
        else if (cagetory.equals("Minimalism")){
            imageModels=MinimalismFragment.imageModels;
        }
        else if (cagetory.equals("Motorcycles")){
            imageModels=MotorcyclesFragment.imageModels;
        }
        else if (cagetory.equals("Music")){
            imageModels=MusicFragment.imageModels;
        }
        else if (cagetory.equals("Nature")){
            imageModels=NatureFragment.imageModels;
        }
        else if (cagetory.equals("Neon")){
            imageModels=NeonFragment.imageModels;
        }
        else if (cagetory.equals("Others")){
            imageModels=OthersFragment.imageModels;
        }
        else if (cagetory.equals("Space")){
            imageModels=SpaceFragment.imageModels;
        }
        else if (cagetory.equals("Sport")){
            imageModels=SportFragment.imageModels;
        }
        else if (cagetory.equals("Summer")){
            imageModels=SummerFragment.imageModels;
        }
        else if (cagetory.equals("Technologies")){
            imageModels=TechnologiesFragment.imageModels;
        }
        else if (cagetory.equals("Textures")){
            imageModels=TexturesFragment.imageModels;
        }
        else if (cagetory.equals("3D")){
            imageModels=Three_d.imageModels;
        }
        else if (cagetory.equals("Vector")){
            imageModels=VectorFragment.imageModels;
        }
        else if (cagetory.equals("White")){
            imageModels=WhiteFragment.imageModels;
        }
        else if (cagetory.equals("Winter")){
            imageModels=WinterFragment.imageModels;
        }

        // The chosen screen's static list can be null; then no listener is attached, no ad loads
        // and no gesture filter is made, so the screen shows only its layout.
        if (imageModels != null) {

            // Without a user key there is no favorites node to read, so the star is left as the
            // layout draws it.
            if(MainActivity.USERKEY!=null) {
                // One-time read of this user's whole favorites node; the callback tests the shown
                // image's key and makes the star solid when present, and leaves the star untouched
                // otherwise.
                databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The index is read when the reply arrives, so a page change before then
                        // makes this test the newly shown image.
                        if (!snapshot.hasChild(imageModels.get(imgposition-1).getKey())){
                            return;
                        }
                        favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp,null));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }


            // Loaded once and shared by the preview's show and hide steps below.
            fadein=AnimationUtils.loadAnimation(this,R.anim.fadein);
            fadeout=AnimationUtils.loadAnimation(this,R.anim.fadeout);

            // Shows the 1-based position against a fixed total text, e.g. a position extra of 5
            // shows "5 of 29,857".
            positiontxt.setText(imgposition+" of 29,857");
            viewPager = findViewById(R.id.onimage_viewpagerslider);
            // Keeps four pages built on each side of the current one, so short swipes do not
            // rebuild pages.
            viewPager.setOffscreenPageLimit(4);
            photoViewAdapter = new ViewPagerAdapter(this,imageModels);
            viewPager.setAdapter(photoViewAdapter);
            // Converts to the pager's 0-based index, e.g. position 5 opens page index 4.
            viewPager.setCurrentItem(imgposition-1);

            backward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (imgposition!=0) {
                        // imgposition-2 is the previous page's 0-based index: at imgposition 6,
                        // which is index 5, this moves to index 4 with a smooth scroll.
                        viewPager.setCurrentItem(imgposition-2,true);
                    }
                }
            });
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // imgposition already equals the next page's 0-based index, so at position 6
                    // of 10 this moves to index 6; when imgposition equals the list size, the last
                    // page shows and nothing moves.
                    if (imgposition!=imageModels.size()) {
                        viewPager.setCurrentItem(imgposition,true);
                    }

                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {

                    // Page index 0 is stored as 1, keeping imgposition 1-based after each swipe or
                    // button move.
                    imgposition = i + 1;
                    positiontxt.setText(imgposition + " of 29,857");

                    // Unlike the first check in onCreate, this sets both star states, because the
                    // star may still show the previous page's state.
                    if(MainActivity.USERKEY!=null) {
                        databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Reads the index at reply time; if the user swipes again before
                                // the reply, the newer page is tested.
                                if (!snapshot.hasChild(imageModels.get(imgposition-1).getKey())){
                                    favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_border_white_24dp,null));
                                    return;
                                }
                                favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp,null));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }


                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // The banner request is built inside the initialisation callback, so it loads only
            // after MobileAds has finished initialising.
            mAdView=findViewById(R.id.onimage_adslider);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdRequest adRequest=new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);

                }
            });


            rewardedAd=new RewardedAd(this,"YOUR_REWARDED_AD_UNIT_ID");


            // Toggles the favorite from one read of the user's favorites node: a present key is
            // removed and the star outlined, while a missing key gets a copy of the image written
            // under it. Without a user key the button does nothing.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(MainActivity.USERKEY!=null){

                    databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // The image key is the child name under favorites/<user key>, the
                                // same key the star checks test.
                                if (snapshot.hasChild(imageModels.get(imgposition-1).getKey())){
                                    databaseReference.child("favorites").child(MainActivity.USERKEY)
                                            .child(imageModels.get(imgposition-1).getKey()).removeValue();

                                    Animation fav_btn_anim=AnimationUtils.loadAnimation(OnImageSlider.this,R.anim.bounce);
                                    favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_border_white_24dp,null));
                                }else{
                                    // The stored copy carries only the fields set below, taken
                                    // from the image shown when the reply arrives.
                                    imageModel=new ImageModel();
                                    imageModel.setImageurl(imageModels.get(imgposition-1).getImageurl());
                                    imageModel.setCategory(imageModels.get(imgposition-1).getCategory());
                                    imageModel.setDownloads(imageModels.get(imgposition-1).getDownloads());
                                    imageModel.setHasadv(imageModels.get(imgposition-1).getHasadv());
                                    imageModel.setImageuri(imageModels.get(imgposition-1).getImageuri());
                                    imageModel.setKey(imageModels.get(imgposition-1).getKey());
                                    imageModel.setSize(imageModels.get(imgposition-1).getSize());
                                    // The star turns solid before the write is sent, so it does
                                    // not reflect whether the write succeeds.
                                    favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp,null));

                                    databaseReference.child("favorites").child(MainActivity.USERKEY)
                                            .child(imageModels.get(imgposition-1).getKey()).setValue(imageModel);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }
                }
            });

            // Opens a dialog with the image's category, size and download count; the info icon
            // turns pink while the dialog is open and goes back through the dismiss listener,
            // whether closed by the button or cancelled.
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    info.setImageResource(R.drawable.ic_info_outline_pink_24dp);
                    final Dialog dialog=new Dialog(OnImageSlider.this,R.style.MyCustomTheme);
                    dialog.setContentView(R.layout.custominfo_dialog);
                    dialog.setCancelable(true);


                    // The count comes from images/<category>/<key>/downloads and is filled in when
                    // the reply arrives, which can be after the dialog is already showing;
                    // category and size are set synchronously below.
                    databaseReference.child("images").child(imageModels.get(imgposition-1).getCategory())
                            .child(imageModels.get(imgposition-1).getKey()).child("downloads")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Integer count= snapshot.getValue(Integer.class);
                                    TextView download=dialog.findViewById(R.id.infodialog_downloads);
                                    download.setText("Downloads : "+String.valueOf(count));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                    // Restores the icon on any dismissal, including the close button's dismiss
                    // call and a cancel by back or outside tap.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            info.setImageResource(R.drawable.ic_info_outline_black_24dp);
                        }
                    });

                    Button close=dialog.findViewById(R.id.infodialog_close);
                    TextView category=dialog.findViewById(R.id.infodialog_category);
                    TextView size=dialog.findViewById(R.id.infodialog_size);

                    category.setText("Category : "+imageModels.get(imgposition-1).getCategory());
                    // Divides the stored size by 1000 to label it in Kb.
                    size.setText("Size : "+imageModels.get(imgposition-1).getSize()/1000+" Kb");
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();


                }
            });
            // The first tap, while wall_count is 0, builds a lock-screen style preview: it stamps
            // the current time and date, fades out and hides the controls, and fades in the
            // overlay. Repeat taps do nothing until the overlay tap sets wall_count back to 0.
            setwallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (wall_count==0){

                        // Both patterns use the device's default locale; "h:mm a" gives a 12-hour
                        // time such as 9:05 PM, and "EEE d MMM" gives a short weekday, day and
                        // month.
                        SimpleDateFormat timeFormat=new SimpleDateFormat("h:mm a");
                        SimpleDateFormat dateFormat =new SimpleDateFormat("EEE d MMM");
                        timest =timeFormat.format(new Date());
                        datest =dateFormat.format(new Date());
                        timetxtview.setText(timest);
                        daatetxtview.setText(datest);

                        // setAnimation attaches the fade to each view, and it plays as the views
                        // are hidden just below.
                        exit.setAnimation(fadeout);
                        linearLayout.setAnimation(fadeout);
                        relativeLayout.setAnimation(fadeout);
                        positiontxt.setAnimation(fadeout);
                        forward.setAnimation(fadeout);
                        backward.setAnimation(fadeout);

                        forward.setVisibility(View.GONE);
                        backward.setVisibility(View.GONE);
                        positiontxt.setVisibility(View.GONE);
                        exit.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.GONE);
                        relativeLayout.setVisibility(View.GONE);
                        lockrelative.setAnimation(fadein);
                        lockrelative.setVisibility(View.VISIBLE);
                        wall_count=1;
                    }
                }
            });

            // Tapping the preview overlay reverses every step of the preview, keeping hidden what
            // favorites mode hides, and sets the flag back to 0.
            lockrelative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (wall_count==1){
                        // Position text, exit button and the linear bar always come back; only the
                        // step buttons and relativeLayout depend on fav_st.
                        int buttons = fav_st!=null && fav_st.equals("favorite") ? View.GONE : View.VISIBLE;
                        exit.setAnimation(fadein);
                        linearLayout.setAnimation(fadein);
                        relativeLayout.setAnimation(fadein);
                        positiontxt.setAnimation(fadein);
                        forward.setAnimation(fadein);
                        backward.setAnimation(fadein);
                        forward.setVisibility(buttons);
                        backward.setVisibility(buttons);
                        positiontxt.setVisibility(View.VISIBLE);
                        exit.setVisibility(View.VISIBLE);
                        linearLayout.setVisibility(View.VISIBLE);
                        relativeLayout.setVisibility(buttons);
                        lockrelative.setAnimation(fadeout);
                        lockrelative.setVisibility(View.GONE);
                        wall_count=0;
                    }
                }
            });

            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // The interstitial and the rewarded ad are each loaded once, here and below; no later
            // loadAd call for them appears in this class.
            mInterstitialAd=new InterstitialAd(OnImageSlider.this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            // Both callbacks are empty; the download button checks isLoaded at click time instead
            // of reacting to load results.
            RewardedAdLoadCallback rewardedAdLoadCallback=new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {

                }

                @Override
                public void onRewardedAdFailedToLoad(int i) {

                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(),rewardedAdLoadCallback);

            // Builds a loader for one native ad, which is inflated from ads_row and shown in the
            // framelayoutslider frame.
            AdLoader.Builder builder = new AdLoader.Builder(OnImageSlider.this, "YOUR_NATIVE_AD_UNIT_ID")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(OnImageSlider.this).inflate(R.layout.ads_row, null);
                            ImageButton closebtn = adView.findViewById(R.id.ad_closebtn);
                            closebtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    unifiedNativeAd.destroy();
                                    adView.destroy();
                                }
                            });
                            // pupulateNativeAd sets its own listener on the same close button, and
                            // a view keeps only its last click listener, so the one set just above
                            // is replaced.
                            pupulateNativeAd(unifiedNativeAd, adView);
                            FrameLayout frameLayout = findViewById(R.id.framelayoutslider);
                            // Clearing the frame first leaves the new ad view as its only child.
                            frameLayout.removeAllViews();
                            frameLayout.addView(adView);

                        }
                    });
            // The native ad loads only when AllWallpaper.ad_count is a multiple of 4, 0 included:
            // counts 0, 4 and 8 load it, counts 1 to 3 do not.
            if (AllWallpaper.ad_count % 4 == 0) {
                builder.build().loadAd(new AdRequest.Builder().build());
            }


            // Picks a rewarded ad if loaded, else an interstitial if loaded, else downloads at
            // once; in both ad paths the download starts only when the ad closes, while the rotate
            // animation runs from the click.
            download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Disables the button for 1.5 seconds so that a quick second tap cannot show a
                    // second ad or queue a second download.
                    preventClick(view);

                    // On API 23 and above, a missing write permission only triggers a request with
                    // code 1000 and ends the click; the user must tap again after granting. Below
                    // API 23 the toast shows and the flow goes on.
                    if (ActivityCompat.checkSelfPermission(OnImageSlider.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(OnImageSlider.this, "You should allow permission", Toast.LENGTH_SHORT).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                            return;
                        }
                    }

                    // isLoaded is checked at click time; a rewarded ad that failed to load falls
                    // through to the interstitial check.
                    if (rewardedAd.isLoaded()){
                        Animation rotate = AnimationUtils.loadAnimation(OnImageSlider.this, R.anim.rotate);
                        downloadanimation_img.startAnimation(rotate);
                        RewardedAdCallback rewardedAdCallback=new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {
                                //ad opened
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                // The download starts once, when the rewarded ad is closed.
                                downloadFile(imageModels.get(imgposition - 1).getImageurl(), downloadanimation_img);
                            }

                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                            }

                            @Override
                            public void onRewardedAdFailedToShow(int i) {

                            }
                        };
                        // Closing the ad starts the download whether or not onUserEarnedReward
                        // fired, since that callback is empty.
                        rewardedAd.show(OnImageSlider.this,rewardedAdCallback );
                    } else if (mInterstitialAd.isLoaded()) {
                        Animation rotate = AnimationUtils.loadAnimation(OnImageSlider.this, R.anim.rotate);
                        downloadanimation_img.startAnimation(rotate);
                        mInterstitialAd.show();
                        // The listener is attached right after show(); its onAdClosed downloads
                        // the image shown at the moment the ad closes.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                downloadFile(imageModels.get(imgposition - 1).getImageurl(), downloadanimation_img);
                            }
                        });
                    }else{
                        Animation rotate = AnimationUtils.loadAnimation(OnImageSlider.this, R.anim.rotate);
                        downloadanimation_img.startAnimation(rotate);
                        // With no ad ready, downloadFile runs straight away and starts the rotate
                        // animation again on the same view.
                        downloadFile(imageModels.get(imgposition - 1).getImageurl(), downloadanimation_img);
                    }


                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner dialog is stored in sharedialog so that ShareImage can dismiss
                    // it after starting the chooser.
                    sharedialog = new IOSDialog.Builder(OnImageSlider.this)
                            .setSpinnerColorRes(R.color.white)
                            .setDimAmount(3)
                            .setBackgroundColor(getResources().getColor(R.color.black))
                            .build();
                    sharedialog.show();
                    ShareImage(imageModels.get(imgposition - 1).getImageurl());
                }
            });

            // Created last in onCreate, so onSwipe and onDoubleTap can run only once the list and
            // listeners above are in place.
            detector = new SimpleGestureFilter(this, this);
        }


    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Feeds each touch to the gesture filter first and then dispatches it as usual, so the
        // pager and buttons still receive the same events.
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onSwipe(int direction) {

        // Swiping up reopens the grid for the current image's category, bringing an existing grid
        // to the front rather than stacking a new one. Swiping down closes this screen with a slide
        // animation.
        switch (direction) {
            case SimpleGestureFilter.SWIPE_UP:
                Intent intent = new Intent(this, OnImageGridActivity.class);
                // The category comes from the image on screen rather than the intent extra, so a
                // list mixing categories opens the grid of the shown image.
                intent.putExtra("category", imageModels.get(imgposition - 1).getCategory());
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case SimpleGestureFilter.SWIPE_DOWN:
                overridePendingTransition(R.anim.slidedown, R.anim.slideup);
                finish();
                break;
        }
    }

    /**
     * Double tap only adds favorites and never removes one: a bouncing overlay appears, and if the
     * key is already stored the overlay just hides. Otherwise the copied fields are written, and
     * only a successful write turns the star solid and hides the overlay; on a failed write this
     * code does not hide it. Without a user key nothing happens.
     */
    @Override
    public void onDoubleTap() {

        if (MainActivity.USERKEY!=null) {

            Animation animation = AnimationUtils.loadAnimation(OnImageSlider.this, R.anim.instabounce);
            MyBounceInterpolator myBounceInterpolator = new MyBounceInterpolator(0.4, 15);
            animation.setInterpolator(myBounceInterpolator);
            instaimg.setVisibility(View.VISIBLE);
            instaimg.startAnimation(animation);


            databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // Presence is tested on the image shown when the reply arrives, as in the
                    // favorite button's listener.
                    if (snapshot.hasChild(imageModels.get(imgposition-1).getKey())){
                        instaimg.setVisibility(View.GONE);
                    }else{
                        imageModel=new ImageModel();
                        imageModel.setImageurl(imageModels.get(imgposition-1).getImageurl());
                        imageModel.setCategory(imageModels.get(imgposition-1).getCategory());
                        imageModel.setDownloads(imageModels.get(imgposition-1).getDownloads());
                        imageModel.setHasadv(imageModels.get(imgposition-1).getHasadv());
                        imageModel.setImageuri(imageModels.get(imgposition-1).getImageuri());
                        imageModel.setKey(imageModels.get(imgposition-1).getKey());
                        imageModel.setSize(imageModels.get(imgposition-1).getSize());


                        // Writes the copy under favorites/<user key>/<image key> and waits for the
                        // result before changing the star, unlike the favorite button, which sets
                        // it before writing.
                        databaseReference.child("favorites").child(MainActivity.USERKEY)
                                .child(imageModels.get(imgposition-1).getKey()).setValue(imageModel)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()){
                                            favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp,null));
                                            instaimg.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });



        }
    }


    /**
     * Binds the ad's headline, body and media into the inflated row's views, skips any asset the
     * ad lacks, and calls setNativeAd last, after the asset views and the close button are set up.
     */
    private void pupulateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        TextView headline = adView.findViewById(R.id.appinstall_headline);
        TextView body = adView.findViewById(R.id.appinstall_body);
        MediaView mediaView = adView.findViewById(R.id.appinstall_media);

        // The asset views are registered on the ad view before setNativeAd so that the SDK tracks
        // clicks and impressions on them.
        adView.setMediaView(mediaView);
        adView.setBodyView(body);
        adView.setHeadlineView(headline);

        if (nativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() != null) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        // Media content is set only when present, leaving the media view empty for ads without it.
        if (nativeAd.getMediaContent() != null) {
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        }
        // The close button destroys both the ad and its view and takes the view out of the frame.
        ImageButton closebtn = adView.findViewById(R.id.ad_closebtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeAd.destroy();
                adView.destroy();
                ((FrameLayout) findViewById(R.id.framelayoutslider)).removeView(adView);
            }
        });
        // Registers the ad with its view; the close listener above destroys both and removes the
        // view from the frame.
        adView.setNativeAd(nativeAd);
    }


    /**
     * Writes a bitmap as a JPEG into a Pictures/UltraLow folder, then raises the image's download
     * counters as downloadFile does. It shows its own spinner, dismisses that spinner and the
     * passed dialog on completion, and offers a Snackbar action to open the saved file.
     */
    private void saveImage(Bitmap imageBitmap, final Dialog dialog) throws IOException {

        SpotsDialog.Builder builder=new SpotsDialog.Builder()
                .setTheme(R.style.CustomSpot)
                .setContext(this);
        final AlertDialog alertDialog=builder.build();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // The spinner is shown before any I/O and dismissed only inside the database callbacks
        // below.
        alertDialog.show();

        OutputStream fos=null;
        File file=null;
        Uri imageuri=null;
        // The file is named after System.currentTimeMillis(), so two saves in the same millisecond
        // would produce the same name.
        String mImageName = String.format("%d.jpg", System.currentTimeMillis());
        String relativeLocation = Environment.DIRECTORY_PICTURES +"/UltraLow";


        // API 29 and above go through MediaStore with a relative path instead of a direct file
        // path; insert can return null, which requireNonNull turns into a NullPointerException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mImageName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
            imageuri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos=resolver.openOutputStream(Objects.requireNonNull(imageuri));
        }else{

            // Older versions write straight into an UltraLow folder at the external storage root;
            // mkdir's result is not checked, and file is set only on this branch.
            String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UltraLow";
            File image = new File(imagesDir);
            image.mkdir();

            file=new File(image,mImageName);
            fos=new FileOutputStream(file);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                imageuri= Uri.fromFile(file);

            }else{
                imageuri= Uri.parse(file.getPath());

            }
        }



        // Compresses at JPEG quality 70 into the open stream; an IOException from close leaves the
        // method and the spinner stays up.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG,70, fos);
        Objects.requireNonNull(fos).close();

        final File finalFile = file;
        final Uri finalImageuri = imageuri;
        // The counter is read, then written back plus one. These lookups read imgposition when
        // each callback runs rather than a saved copy, so they follow whichever page is shown by
        // then.
        databaseReference.child("images").child(imageModels.get(imgposition - 1).getCategory())
                .child(imageModels.get(imgposition - 1).getKey()).child("downloads")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Read-then-write with no transaction: a stored 41 is written back as 42.
                        final int count = snapshot.getValue(Integer.class) + 1;

                        databaseReference.child("images").child("All Wallpaper")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // finalFile is the file from the pre-Q branch; on API 29
                                        // and above it holds null.
                                        new SingleMediaScanner(OnImageSlider.this, finalFile);

                                        // The All Wallpaper copy of the counter is written only
                                        // when that node holds the same key. In that branch the
                                        // category counter is written after the first write
                                        // completes, and the Snackbar follows the second;
                                        // otherwise the category counter is written without
                                        // waiting and the Snackbar shows at once.
                                        if (snapshot.hasChild(imageModels.get(imgposition-1).getKey())){

                                            databaseReference.child("images").child("All Wallpaper")
                                                    .child(imageModels.get(imgposition - 1).getKey())
                                                    .child("downloads").setValue(count).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    dialog.dismiss();
                                                    alertDialog.dismiss();
                                                    databaseReference.child("images")
                                                            .child(imageModels.get(imgposition - 1).getCategory())
                                                            .child(imageModels.get(imgposition - 1).getKey())
                                                            .child("downloads").setValue(count)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    Snackbar.make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                                                            .setActionTextColor(getResources().getColor(R.color.white))
                                                                            .setTextColor(getResources().getColor(R.color.white))
                                                                            .setBackgroundTint(getResources().getColor(R.color.black))
                                                                            .setAction("Show Image", new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {


                                                                                    // Opens the saved image through a chooser, using the
                                                                                    // Uri built above with a JPEG type.
                                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                                    intent.setDataAndType(finalImageuri, "image/jpg");

                                                                                    startActivity(Intent.createChooser(intent, "Open With"));
                                                                                }
                                                                            }).show();
                                                                }
                                                            });
                                                }
                                            });
                                        }else{

                                            dialog.dismiss();
                                            databaseReference.child("images")
                                                    .child(imageModels.get(imgposition - 1).getCategory())
                                                    .child(imageModels.get(imgposition - 1).getKey())
                                                    .child("downloads").setValue(count);
                                            alertDialog.dismiss();
                                            Snackbar.make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                    .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                                    .setActionTextColor(getResources().getColor(R.color.white))
                                                    .setTextColor(getResources().getColor(R.color.white))
                                                    .setBackgroundTint(getResources().getColor(R.color.black))
                                                    .setAction("Show Image", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {


                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setDataAndType(finalImageuri, "image/jpg");

                                                            startActivity(Intent.createChooser(intent, "Open With"));
                                                        }
                                                    }).show();
                                        }

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }


    /**
     * Registers a lasting listener on images/<category> that rebuilds imageModels from the node's
     * children on each change. The method returns the field as it stands when the call returns,
     * which comes before the first reply arrives.
     */
    private ArrayList<ImageModel> loadimages() {

        category_st = getIntent().getStringExtra("category");
        databaseReference.child("images").child(category_st)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A fresh list replaces the field on each change, so any holder of the old
                        // list keeps the old contents.
                        imageModels=new ArrayList<>();
                        for (DataSnapshot ss : snapshot.getChildren()) {
                            ImageModel imageItem = ss.getValue(ImageModel.class);

                            imageModels.add(imageItem);


                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


        return imageModels;
    }

    /**
     * Shares the image's URL as plain text rather than the image file, with a subject built from
     * category_st.
     */
    private void ShareImage(String imageurl) {


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT, "Ultra " + category_st + " Wallpapers");
        share.putExtra(Intent.EXTRA_TEXT, imageurl);
        // startActivity returns once the chooser is launched, so the spinner closes right after
        // the intent is sent.
        startActivity(Intent.createChooser(share, "Share Image to..."));

        sharedialog.dismiss();

    }
    /**
     * Disables the view and re-enables it 1500 ms later through a Runnable posted to the view.
     */
    private void preventClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1500);
    }

/**
 * Checks the permission again, then on a worker thread waits a second, queues a DownloadManager
 * request for the URL and raises the download counters in Firebase. It clears the given view's
 * animation and shows a Snackbar when a counter branch finishes.
 */
public void downloadFile(final String url,final ImageView imageView){

    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        // Without the permission on API 23 and above, the method only requests it with code 1000
        // and queues nothing.
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);

    }else {
        imageView.startAnimation(AnimationUtils.loadAnimation(this,R.anim.rotate));
        // The image is the one shown now; a swipe during the pause or the reads must not change it.
        final int position = imgposition;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The pause runs on the worker thread, so the UI keeps responding; an
                    // interrupt ends the thread through the catch below without queuing anything.
                    Thread.sleep(1000);
                    // Creates an Ultra folder at the external storage root when it is absent; the
                    // mkdirs result is not checked.
                    File direct = new File(Environment.getExternalStorageDirectory() + "/Ultra");

                    if (!direct.exists()) {
                        direct.mkdirs();
                    }

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // The file name is a random int plus .png, such as 123456.png; a negative int
                    // gives a name starting with a minus sign, and nothing checks for an existing
                    // file of that name.
                    int nameInt = new Random().nextInt();
                    // Allowed on Wi-Fi and mobile data but not while roaming, and saved under
                    // Pictures/Ultra in shared storage.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle("Ultra")
                            .setDescription("HighQuality")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Ultra/" + nameInt + ".png");
                    // enqueue returns once the request is queued, not when the file arrives, so
                    // the counters and Snackbar below do not wait for the download.
                    downloadManager.enqueue(request);

                    // Intent for the system downloads list, opened by the Snackbar action.
                    final Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);



                    // Firebase delivers these callbacks on the main thread, so the Snackbar and
                    // clearAnimation calls inside them run there even though the request was made
                    // from the worker thread.
                    databaseReference.child("images").child(imageModels.get(position - 1).getCategory())
                            .child(imageModels.get(position - 1).getKey()).child("downloads")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    final int count;
                                    // Read-then-write with no transaction: a stored 41 is written
                                    // back as 42, and two downloads racing between read and write
                                    // both write 42.
                                    count = snapshot.getValue(Integer.class) + 1;

                                    databaseReference.child("images").child("All Wallpaper")
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @SuppressLint("UseCompatLoadingForDrawables")
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                                    // When All Wallpaper holds this key, its counter is
                                                    // written first and the category counter once that
                                                    // write completes; otherwise only the category
                                                    // counter is written. In both branches the category
                                                    // write is not awaited before the Snackbar shows.
                                                    if (snapshot.hasChild(imageModels.get(position - 1).getKey())){
                                                        databaseReference.child("images").child("All Wallpaper")
                                                                .child(imageModels.get(position - 1).getKey())
                                                                .child("downloads").setValue(count).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {

                                                                databaseReference.child("images")
                                                                        .child(imageModels.get(position - 1).getCategory())
                                                                        .child(imageModels.get(position - 1).getKey())
                                                                        .child("downloads").setValue(count);
                                                                // Stops the rotate animation started by the caller
                                                                // and again at the top of this method.
                                                                imageView.clearAnimation();
                                                                Snackbar.make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                                        .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                                                        .setActionTextColor(getResources().getColor(R.color.white))
                                                                        .setTextColor(getResources().getColor(R.color.white))
                                                                        .setBackgroundTint(getResources().getColor(R.color.black))
                                                                        .setAction("Show Image", new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                // Opens the downloads list with a slide transition.
                                                                                startActivity(intent);
                                                                                overridePendingTransition(R.anim.slidein,R.anim.slideout);
                                                                            }
                                                                        }).show();
                                                            }
                                                        });
                                                    }else {

                                                        databaseReference.child("images")
                                                                .child(imageModels.get(position - 1).getCategory())
                                                                .child(imageModels.get(position - 1).getKey())
                                                                .child("downloads").setValue(count);
                                                        imageView.clearAnimation();
                                                        Snackbar.make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                                .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                                                .setActionTextColor(getResources().getColor(R.color.white))
                                                                .setTextColor(getResources().getColor(R.color.white))
                                                                .setBackgroundTint(getResources().getColor(R.color.black))
                                                                .setAction("Show Image", new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        startActivity(intent);
                                                                        overridePendingTransition(R.anim.slidein,R.anim.slideout);
                                                                    }
                                                                }).show();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                    // A cancelled read stops the spinner and shows the
                                                    // database error message in place of the Downloaded
                                                    // notice.
                                                    imageView.clearAnimation();
                                                    Snackbar.make(download, error.getMessage(), Snackbar.LENGTH_SHORT).show();
                                                }
                                            });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    imageView.clearAnimation();
                                    Snackbar.make(download, error.getMessage(), Snackbar.LENGTH_SHORT).show();
                                }
                            });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}


    /**
     * Unregisters the receiver registered in onStart, keeping the two calls paired across each
     * start and stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start, so Wi-Fi state changes reach the receiver while the screen is
        // visible.
        IntentFilter intentFilter=new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver,intentFilter);
    }
}
