/*
 * Shows one wallpaper full screen from the URL, key and category passed in the launching intent,
 * with an overlay of buttons to favorite it, show its details, share its link, preview it behind a
 * clock and download it. The extras are copied into fields and into imageModel, and those values
 * build every Firebase path used: favorites/<user key>/<key> for favorites, and
 * images/<category>/<key>/downloads plus images/All Wallpaper/<key>/downloads for the download
 * counter. A download first tries a rewarded ad, then an interstitial, and starts when the ad
 * closes, or at once when neither is loaded. Every touch passes through dispatchTouchEvent into a
 * gesture filter that calls back onSwipe and onDoubleTap, and a Wi-Fi state receiver is registered
 * in onStart and removed in onStop.
 */
package com.dradaza.ultra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Activity that also acts as the listener for SimpleGestureFilter; the filter is created at the
 * end of onCreate with this activity passed as both context and listener.
 */
public class OnImageActivity extends AppCompatActivity implements SimpleGestureFilter.SimpleGestureListener  {

    ArrayList<ImageModel> imageModels=new ArrayList<>();
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    ImageButton exit,info,download,share,setwallpaper,favorite;
    TextView position;
    View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector;
    /**
     * touch_count is 1 while a long press has hidden the overlay and 0 while it shows; wall_count
     * is 1 while the clock preview is up and 0 otherwise, and the two handlers that switch the
     * preview check it so each acts only in its own state.
     */
    public int touch_count=0,wall_count=0;
    int hasadv,downloads,i,imgposition;
    ImageModel imageModel;
    ImageView instaimg,downloadanimation_img,imgview;
    /**
     * Filled from the intent extras in onCreate and read again in onStart; key and categoryst are
     * the child names used in the database paths below, so a missing extra would pass null into
     * child().
     */
    String categoryst,url,key,timest,datest,fileUri;
    IOSDialog iosDialog;
    long size,imagesize;
    Animation fadein,fadeout;
    RelativeLayout mainrelative,lockrelative;
    LinearLayout linearLayout;
    TextView timetxtview,daatetxtview;
    /**
     * Root of the Firebase Realtime Database, taken when the activity object is built; each read
     * below uses addListenerForSingleValueEvent, so it fetches once and does not keep listening.
     */
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    private RewardedAd rewardedAd;
    public AlertDialog alertDialog;
    Bitmap retBitmap;
    /**
     * Fed every MotionEvent from dispatchTouchEvent; it stays null until the last line of onCreate
     * runs.
     */
    private SimpleGestureFilter detector;
    int downloads_count;
    private IOSDialog sharedialog;
    /**
     * One receiver instance for the whole activity, so the unregister in onStop removes the same
     * object registered in onStart.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();


    /**
     * Wires the whole screen: reads the extras, starts the image load, checks favorite state,
     * loads the banner, rewarded, interstitial and sometimes native ads, and sets each button's
     * handler. Views are looked up before the handlers that capture them, and the gesture filter
     * is made last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_image);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        lockrelative=findViewById(R.id.onimage_lockrelative);
        linearLayout=findViewById(R.id.onimagelinear);
        exit=findViewById(R.id.onimage_closebtn);
        info=findViewById(R.id.onimage_infobtn);
        instaimg=findViewById(R.id.onimage_instafav);
        download=findViewById(R.id.onimage_downloadbtn);
        position = findViewById(R.id.onimage_position);
        share=findViewById(R.id.onimage_sharebtn);
        setwallpaper=findViewById(R.id.onimage_wallpaperbtn);
        downloadanimation_img=findViewById(R.id.onimg_downloadanimationimg);
        timetxtview=findViewById(R.id.onimage_timetxt);
        daatetxtview=findViewById(R.id.onimage_datetxt);
        imgview=findViewById(R.id.onimage_img);
        favorite=findViewById(R.id.onimage_favoritebtn);
        // These extras are the screen's only input; missing numbers fall back to 0 and missing
        // strings to null.
        categoryst=getIntent().getStringExtra("category");
        imagesize=getIntent().getLongExtra("imagesize",0);
        hasadv=getIntent().getIntExtra("hasadv",0);
        key=getIntent().getStringExtra("key");
        url=getIntent().getStringExtra("imageurl");
        imgposition=getIntent().getIntExtra("position",0);
        // Glide loads the image asynchronously with both original and transformed data cached on
        // disk; an exception thrown while building or starting the request is only printed,
        // leaving the image view empty.
        try {
            Glide.with(this).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())

                    .listener(new RequestListener<Drawable>() {
                        // Returning false lets Glide go on with its normal failure handling; the
                        // first progress bar is not hidden here, so it stays visible after a
                        // failed load.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {


                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The spinner is hidden only once the image is ready; returning false
                            // lets Glide still put the drawable into imgview with the crossfade.
                            findViewById(R.id.onimage_firstprogressbar).setVisibility(View.GONE);

                            return false;
                        }
                    })
                    .into(imgview);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Joins the raw extras with " of ", e.g. position 3 and size 20 give "3 of 20"; no offset
        // is added, so the caller decides whether counting starts at 0 or 1.
        position.setText(getIntent().getIntExtra("position",0) + " of " + getIntent().getIntExtra("size",0));
        // Callers put "size" (the length of their list) as an int.
        size = getIntent().getIntExtra("size",0);
        // This model is what a favorite stores under favorites/<user>/<key>, and downloadFile
        // reads its category and key to find the counter, so it must carry the same values as the
        // fields.
        imageModel=new ImageModel();
        imageModel.setImageurl(url);
        imageModel.setCategory(categoryst);
        imageModel.setDownloads(getIntent().getIntExtra("downloads",0));
        imageModel.setHasadv(getIntent().getIntExtra("hasadv",0));
        imageModel.setImageuri(url);
        imageModel.setKey(key);
        imageModel.setSize(imagesize);
        // The info dialog and the counter updates never use this value; they fetch the current
        // count from the database each time.
        downloads=getIntent().getIntExtra("downloads",0);
        // With no user key the favorite lookup is skipped and the star keeps its layout drawable;
        // MainActivity.USERKEY is read as it stands at this moment.
        if(MainActivity.USERKEY!=null){
           databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
               @Override
               public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                   // Only the presence of a child named key is tested, not its contents; when it
                   // is absent nothing changes and the layout's star remains.
                   if(dataSnapshot.hasChild(key)){
                       favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp,null));
                   }
               }

               @Override
               public void onCancelled(@NonNull DatabaseError databaseError) {

               }
           });
       }
        // The same two Animation objects are shared by the long press toggle, the clock preview
        // and its dismissal.
        fadein= AnimationUtils.loadAnimation(this,R.anim.fadein);
        fadeout= AnimationUtils.loadAnimation(this,R.anim.fadeout);
        mAdView=findViewById(R.id.onimage_ad);
        // The banner request is built and loaded only inside the completion callback, so it is
        // never sent before MobileAds.initialize finishes.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                AdRequest request=new AdRequest.Builder().build();
                mAdView.loadAd(request);
            }
        });
        // The rewarded ad is fetched once per activity; its load callbacks do nothing, so the
        // download handler learns the outcome only by calling isLoaded() at click time.
        rewardedAd = new RewardedAd(this,
                "YOUR_REWARDED_AD_UNIT_ID");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);


        // Long press toggles the overlay: from touch_count 0 the button row, close button and
        // position label fade out and the count becomes 1; the next long press fades them back and
        // resets it to 0. Returning false leaves the long press unconsumed.
        imgview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(touch_count==0) {
                    linearLayout.setAnimation(fadeout);
                    linearLayout.setVisibility(View.GONE);
                    exit.setAnimation(fadeout);
                    exit.setVisibility(View.GONE);
                    position.setAnimation(fadeout);
                    position.setVisibility(View.GONE);
                    touch_count=1;
                }
                else
                {
                    linearLayout.setAnimation(fadein);
                    linearLayout.setVisibility(View.VISIBLE);
                    exit.setAnimation(fadein);
                    exit.setVisibility(View.VISIBLE);
                    position.setAnimation(fadein);
                    position.setVisibility(View.VISIBLE);
                    touch_count=0;
                }
                return false; }
        });
        // Tapping the star toggles the favorite after one fresh read of the user's favorites, so
        // the choice follows the server state rather than the icon; with no user key the tap does
        // nothing.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(MainActivity.USERKEY!=null) {
                    databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Already a favorite: the node is removed and the star switches to the
                            // outline right away, without waiting for removeValue to finish.
                            if (dataSnapshot.hasChild(key)) {
                                databaseReference.child("favorites").child(MainActivity.USERKEY).child(key).removeValue();
                                Animation animation=AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.bounce);
                                favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_border_white_24dp,null));
                            } else {
                                Animation animation=AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.bounce);
                                favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp, null));
                                // Not yet a favorite: the star turns filled first, then the whole
                                // imageModel is stored under the key.
                                databaseReference.child("favorites").child(MainActivity.USERKEY).child(key).setValue(imageModel);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                }
            }
        });

        // Opens a details dialog and tints the info icon pink until the dialog is dismissed; the
        // reset sits on the dismiss listener, so it runs however the dialog closes, not only
        // through the close button.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.setImageResource(R.drawable.ic_info_outline_pink_24dp);
                Dialog dialog=new Dialog(OnImageActivity.this,R.style.MyCustomTheme);
                dialog.setContentView(R.layout.custominfo_dialog);
                dialog.setCancelable(true);

                // The download count is read live each time the dialog opens and filled in when
                // the read returns, which can be after the dialog is already on screen.
                databaseReference.child("images").child(categoryst).child(key).child("downloads").addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        ((TextView) dialog.findViewById(R.id.infodialog_downloads)).setText("Downloads : "+ dataSnapshot.getValue(Integer.class));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        info.setImageResource(R.drawable.ic_info_outline_black_24dp);
                    }
                });
                Button dialog_btn= (Button) dialog.findViewById(R.id.infodialog_close);
                TextView categorytxt=dialog.findViewById(R.id.infodialog_category);
                TextView sizetxt=dialog.findViewById(R.id.infodialog_size);
                categorytxt.setText("Category : "+categoryst);
                // Integer division by 1000 drops the remainder: imagesize 254321 shows "Size : 254
                // Kb", and anything under 1000 shows "Size : 0 Kb".
                sizetxt.setText("Size : "+imagesize/1000+" Kb");
                dialog_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Loaded once here and used by the download handler only when the rewarded ad is not
        // ready.
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Shows a lock-screen style preview: the current time and date are formatted, the overlay
        // controls fade out and lockrelative fades in. Checking wall_count makes another tap
        // during the preview do nothing.
        setwallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wall_count==0) {
                    // "h:mm a" gives a 12-hour clock such as "9:05 PM"; "EEE d MMM" gives an
                    // abbreviated weekday, the day number and an abbreviated month. Both use the
                    // default locale and the moment of the tap.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateformater = new SimpleDateFormat("EEE d MMM");
                    timest = simpleDateFormat.format(new Date());
                    datest = dateformater.format(new Date());
                    timetxtview.setText(timest);
                    daatetxtview.setText(datest);
                    exit.setAnimation(fadeout);
                    linearLayout.setAnimation(fadeout);
                    position.setAnimation(fadeout);
                    position.setVisibility(View.GONE);
                    exit.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.GONE);
                    lockrelative.setAnimation(fadein);
                    lockrelative.setVisibility(View.VISIBLE);
                    wall_count = 1;
                }
            }
        });

        // Tapping the preview restores the overlay and hides lockrelative, only when wall_count is
        // 1, then sets it to 0 so the wallpaper button works again.
        lockrelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wall_count==1) {
                    exit.setAnimation(fadein);
                    linearLayout.setAnimation(fadein);
                    position.setAnimation(fadein);
                    position.setVisibility(View.VISIBLE);
                    exit.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.VISIBLE);
                    lockrelative.setAnimation(fadeout);
                    lockrelative.setVisibility(View.GONE);
                    wall_count = 0;
                }
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // preventClick locks the button for one second before the activity finishes, so a
               // fast second tap cannot reach it.
               preventClick(view);
                finish();
            }
        });

        // The native ad builder is set up on every create, but a request goes out only when
        // AllWallpaper.ad_count is a multiple of four: counts 0, 4 and 8 load one, 5 does not, and
        // a negative multiple of four also passes.
        final AdLoader.Builder builder = new AdLoader.Builder(this,"YOUR_NATIVE_AD_UNIT_ID");
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(final UnifiedNativeAd unifiedNativeAd) {
                        // Each loaded ad gets its own inflated ads_row view with a close button.
                        final UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(OnImageActivity.this).inflate(R.layout.ads_row,null);
                        ImageButton close = (ImageButton) adView.findViewById(R.id.ad_closebtn);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both the ad object and its view are destroyed on close.
                                unifiedNativeAd.destroy();
                                adView.destroy();
                            }
                        });
                        // pupulateNativeAd sets the close handler again, replacing the one set
                        // just above with one that also takes the view out of the frame.
                        pupulateNativeAd(unifiedNativeAd, adView);

                        // Clearing the frame before adding keeps at most one native ad view in it.
                        FrameLayout frameLayout=(FrameLayout)findViewById(R.id.framelayout);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                });
        if(AllWallpaper.ad_count%4==0) {
            builder.build().loadAd(new AdRequest.Builder().build());
        }
        // Download flow: the button is locked for one second, storage permission is checked, then
        // the ad chain decides when downloadFile runs.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventClick(v);
                // On Android 6 and up a missing write permission triggers the request and ends the
                // tap, so the user taps again after granting; below Android 6 the toast shows and
                // the code goes on to download.
                int permissionCheck = ActivityCompat.checkSelfPermission(OnImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(OnImageActivity.this, "You should allow permission", Toast.LENGTH_SHORT).show();
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);
                        return;
                    }
                }
                // Rewarded ad first: the image starts rotating and downloadFile runs from
                // onRewardedAdClosed whether or not a reward was earned, since onUserEarnedReward
                // is empty.
                if (rewardedAd.isLoaded()) {
                    Animation rotate= AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.rotate);
                    downloadanimation_img.startAnimation(rotate);
                    RewardedAdCallback adCallback = new RewardedAdCallback() {

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem reward) {

                        }

                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // The download starts once, when the rewarded ad closes.
                            downloadFile(imageModel.getImageurl(), downloadanimation_img);
                        }
                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // Ad failed to display
                        }
                    };
                    // show() uses up the loaded rewarded ad and nothing here loads another, so
                    // later taps fall through to the interstitial or the direct download.
                    rewardedAd.show(OnImageActivity.this, adCallback);

                } else if (mInterstitialAd.isLoaded()) {
                    // Interstitial second: the listener is attached right after show() and calls
                    // downloadFile once the ad is closed.
                    Animation rotate= AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.rotate);
                    downloadanimation_img.startAnimation(rotate);
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            downloadFile(imageModel.getImageurl(),downloadanimation_img);
                        }


                    });

                }
                else {
                    // No ad ready: the download starts straight away.
                    Animation rotate= AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.rotate);
                    downloadanimation_img.startAnimation(rotate);
                    downloadFile(imageModel.getImageurl() , downloadanimation_img);
                }
            }
        });

        // A new spinner dialog is built on each tap and shown before the share chooser opens;
        // ShareImage dismisses it once startActivity has been called.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedialog = new IOSDialog.Builder(OnImageActivity.this)
                        .setSpinnerColorRes(R.color.white)
                        .setDimAmount(3)
                        .setBackgroundColor(getResources().getColor(R.color.black))
                        .build();
                sharedialog.show();
                ShareImage(url);
            }
        });
         // Created last so that every view and field above exists before touch events are fed to
         // it.
         detector = new SimpleGestureFilter(this, this);

    }
    /**
     * Each touch reaches the gesture filter first, so swipes and double taps are seen anywhere on
     * screen, and super is still called so buttons and long press keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }
    @Override
    public void onSwipe(int direction) {
        switch (direction) {

            // Swiping down closes the viewer, and swiping up brings the category grid to the front.
            case SimpleGestureFilter.SWIPE_DOWN : finish();
                break;
            case SimpleGestureFilter.SWIPE_UP :{
                // The grid opens for the same category; REORDER_TO_FRONT brings a grid activity
                // already in this task forward instead of stacking a new one.
                Intent intent = new Intent(this,OnImageGridActivity.class);
                intent.putExtra("category",categoryst);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
                break;

        }
    }

    /**
     * Double tap only adds the image to favorites, with a heart animation; unlike the star it
     * never removes one, and nothing happens without a user key.
     */
    @Override
    public void onDoubleTap() {
        if(MainActivity.USERKEY!=null) {

            // The interpolator is built with 0.4 and 15 and set before the animation starts, so
            // the heart appears and bounces at once, before the database answers.
            Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.instabounce);
            MyBounceInterpolator interpolator = new MyBounceInterpolator(0.4, 15);
            myAnim.setInterpolator(interpolator);
            instaimg.setVisibility(View.VISIBLE);
            instaimg.startAnimation(myAnim);
            databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Already a favorite: the heart is just hidden and nothing is written.
                    if (dataSnapshot.hasChild(key)) {
                        instaimg.setVisibility(View.GONE);
                    } else {
                        // Not yet a favorite: the model is stored, and only after the write
                        // succeeds does the star bounce and turn filled and the heart hide.
                        databaseReference.child("favorites").child(MainActivity.USERKEY).child(key).setValue(imageModel).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Animation animcross1 = AnimationUtils.loadAnimation(OnImageActivity.this, R.anim.bounce);
                                    MyBounceInterpolator interpolator1 = new MyBounceInterpolator(0.1, 12);
                                    animcross1.setInterpolator(interpolator1);
                                    favorite.startAnimation(animcross1);

                                    favorite.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_black_24dp, null));
                                    instaimg.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }

    }

    /**
     * Fills the inflated ad view from the ad's headline, body and media, each only when present.
     * The asset views are registered on adView before setNativeAd runs at the end, the order the
     * Mobile Ads SDK expects.
     */
    private void pupulateNativeAd(final UnifiedNativeAd unifiedNativeAd, final UnifiedNativeAdView adView) {
        TextView headline=(TextView) adView.findViewById(R.id.appinstall_headline);
        TextView body=(TextView) adView.findViewById(R.id.appinstall_body);
        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        // Link Media View to Ad
        adView.setMediaView(mediaView);
        adView.setBodyView(body);
        adView.setHeadlineView(headline);
        if (unifiedNativeAd.getHeadline() != null) {
            ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        }
        if (unifiedNativeAd.getBody() != null) {
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }
        if (unifiedNativeAd.getMediaContent() != null) {
            adView.getMediaView()
                    .setMediaContent(unifiedNativeAd.getMediaContent());
        }
        // This handler replaces the one set in onUnifiedNativeAdLoaded, adding removal of the view
        // from framelayout after both objects are destroyed.
        ImageButton close=(ImageButton)adView.findViewById(R.id.ad_closebtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unifiedNativeAd.destroy();
                adView.destroy();
                ((FrameLayout) findViewById(R.id.framelayout)).removeView(adView);
            }
        });
        adView.setNativeAd(unifiedNativeAd);
    }
    /**
     * Looks up the MIME type from the URL's extension, e.g. a URL ending in ".png" gives
     * "image/png"; returns null when MimeTypeMap does not know the extension.
     */
    public String get_mime_type(String url){
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null){
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Shares the image URL as plain text, not the image bytes, with a subject built from the
     * category, e.g. "Ultra Nature Wallpapers" for category Nature.
     */
    private void ShareImage(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Ultra "+categoryst +" Wallpapers");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, "Share Image to..."));
        // Closes the spinner that the share click showed; sharedialog must have been built by that
        // click before this runs.
        sharedialog.dismiss();
    }

    /**
     * Writes the bitmap as a JPEG into an UltraLow folder, then adds one to the image's download
     * count and offers a snackbar that opens the file. The passed dialog and the spinner made here
     * both close once the counter writes begin. Throws IOException when the output cannot be
     * opened or closed.
     */
    private void saveImage(Bitmap bitmap,final Dialog dialog) throws IOException {
        // The spinner shows before any file work starts and stays until a counter write path
        // dismisses it.
        final AlertDialog alertDialog = new SpotsDialog.Builder().setTheme(R.style.CustomSpot).setContext(this).build();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
        // The file name is the current time in milliseconds with a .jpg ending.
        String filename = String.format("%d.jpg", System.currentTimeMillis());
        String folder = Environment.DIRECTORY_PICTURES + "/UltraLow";

        Uri imageUrl;
        OutputStream fos;
        File image=null;

        // Android 10 and up: a row is inserted through MediaStore into Pictures/UltraLow and the
        // stream is opened on the returned content Uri; requireNonNull throws if the insert
        // returned null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            imageUrl = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUrl));
        }
        else {
            // Older versions: the file goes into an UltraLow folder at the root of external
            // storage; mkdir makes only that last folder level and returns false when it already
            // exists.
            String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UltraLow";
            File file = new File(imagesDir);
           file.mkdir();

             image = new File(file, filename);

            fos = new FileOutputStream(image);
            // From Android 7 the Uri is parsed from the plain path, below it a file: Uri is built
            // with Uri.fromFile; image is set only on this branch and stays null on the MediaStore
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                imageUrl = Uri.parse(image.getPath());
            }else{
                imageUrl = Uri.fromFile(image);
            } }
        //write image to file

        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);

        // The JPEG has been written at quality 70 out of 100 before the stream is closed here.
        Objects.requireNonNull(fos).close();
        // Copied into final locals so the nested listeners below can capture them.
        final File finalOutFile = image;
        final Uri finalImageUrl = imageUrl;
        // Reads images/<category>/<key>/downloads, adds one and writes it back, to All Wallpaper
        // first when that node also holds the key, then to the category; e.g. a stored 41 becomes
        // 42 in both places.
        databaseReference.child("images").child(categoryst).child(key).child("downloads").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The node must hold a number: getValue returns an Integer that is unboxed to int
                // here.
                final int count= dataSnapshot.getValue(Integer.class);
                int downloads=count+1;
                databaseReference.child("images").child("All Wallpaper").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                         // The media scanner is built with the saved file before either counter
                         // write.
                         final SingleMediaScanner singleMediaScanner = new SingleMediaScanner(OnImageActivity.this, finalOutFile);
                        if (dataSnapshot.hasChild(key)) {
                            databaseReference.child("images").child("All Wallpaper").child(key).child("downloads").setValue(downloads).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Both dialogs close after the All Wallpaper write completes,
                                    // and the snackbar waits for the category write as well.
                                    dialog.dismiss();
                                    alertDialog.dismiss();
                                    databaseReference.child("images").child(categoryst).child(key).child("downloads").setValue(downloads).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Snackbar snackbar = Snackbar
                                                    .make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                    .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)
                                                    .setActionTextColor(getResources().getColor(R.color.white))
                                                    .setTextColor(getResources().getColor(R.color.white))
                                                    .setBackgroundTint(getResources().getColor(R.color.black))
                                                    .setAction("Show Image", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setDataAndType(finalImageUrl, "image/jpg");
                                                            startActivity(Intent.createChooser(i, "Open With"));
                                                        }
                                                    });


                                            snackbar.show();

                                        }
                                    });

                                }
                            });
                        }


                        else{
                            // Key only in its category: the dialogs close and the snackbar shows
                            // at once, without waiting for the category write to complete.
                            dialog.dismiss();
                            databaseReference.child("images").child(categoryst).child(key).child("downloads").setValue(downloads);
                            alertDialog.dismiss();
                            Snackbar snackbar = Snackbar
                                    .make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                    .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)
                                    .setActionTextColor(getResources().getColor(R.color.white))
                                    .setTextColor(getResources().getColor(R.color.white))
                                    .setBackgroundTint(getResources().getColor(R.color.black))
                                    .setAction("Show Image", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setDataAndType(finalImageUrl, "image/jpg");
                                            startActivity(Intent.createChooser(i, "Open With"));
                                        }
                                    });


                            snackbar.show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Inserts a MediaStore row for a Pictures/UltraLow entry named by the current millisecond time
     * and returns the location string; it writes no image bytes.
     */
    private String crSaveimage() {
        String filename = String.format("%d.jpg", System.currentTimeMillis());
        String folder = Environment.DIRECTORY_PICTURES + "/UltraLow";
        // folder has no trailing slash, so the two parts join directly, e.g. "Pictures/UltraLow"
        // and "123.jpg" give "Pictures/UltraLow123.jpg", while the File below puts a separator
        // between them.
        String fileLocation = folder+filename;

        File file = new File(folder, filename);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Ultra Wallpaper");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Date Of the image
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        // The bucket id is the hash of the lowercased File path, and the bucket name is the
        // lowercased file name.
        values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().
                toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.
                getName().toLowerCase(Locale.US));
        values.put("_data",fileLocation);
        ContentResolver contentResolver = getContentResolver();
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return fileLocation;
    }

    /**
     * Disables the view and re-enables it 1000 ms later through a runnable posted on that same
     * view, which blocks repeat taps for one second.
     */
    private void preventClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);

    }


    /**
     * Casts the drawable to BitmapDrawable, so any other drawable type throws and its message
     * shows as a toast; the chooser opens with the slide-up and slide-down transition.
     */
    public void shareItem(Drawable drawable){
        try {
            BitmapDrawable bitmapDrawable=(BitmapDrawable)drawable;
            Bitmap bitmap= bitmapDrawable.getBitmap();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM,bitmap);
            startActivity(Intent.createChooser(shareIntent,"Share Image"));
            overridePendingTransition(R.anim.slideup,R.anim.slidedown);
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }


    }
    /**
     * Writes the bitmap as a PNG at quality 100 into the root of external storage, deleting any
     * file with the same name first; it returns quietly when storage is not mounted and drops any
     * exception raised while writing.
     */
    public static void writeBitmapToSDHQ(String filename, Bitmap bitmap) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        File sddir = Environment.getExternalStorageDirectory();
        File f = new File(sddir, filename);
        if (f.exists()) {
            f.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
        }
    }
    /**
     * Same steps as writeBitmapToSDHQ except that 70 is the quality passed to compress.
     */
    public static void writeBitmapToSDLQ(String filename, Bitmap bitmap) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        File sddir = Environment.getExternalStorageDirectory();
        File f = new File(sddir, filename);
        if (f.exists()) {
            f.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
            out.flush();
            out.close();

        } catch (Exception e) {
        }
    }
    //load image from SDCard
    public static Bitmap loadImageFromSD(String filename) {
        // Returns null when storage is not mounted, when the file is missing (logged under "Tag"),
        // on a read error, or when BitmapFactory cannot decode the data.
        Bitmap bitmap = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File sddir = Environment.getExternalStorageDirectory();

                File f = new File(sddir, filename);
                FileInputStream in = new FileInputStream(f);

                bitmap = BitmapFactory.decodeStream(in);
                in.close();

            } catch (FileNotFoundException e) {
                Log.d("Tag", "loadImageFromSD: "+e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Queues a system download of url into Pictures/Ultra and then updates the download counters
     * as saveImage does, with imageView spinning until the database answers. On Android 6 and up
     * without write permission it only requests the permission and returns.
     */
    public void downloadFile(final String url, final ImageView imageView) {

            int permissionCheck = ActivityCompat.checkSelfPermission(OnImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
               return;
            }

        // Restarts the rotation on the given view; the click handler may already have started one,
        // and startAnimation replaces it.
        Animation rotate= AnimationUtils.loadAnimation(OnImageActivity.this,R.anim.rotate);
        imageView.startAnimation(rotate);
        // The work runs on a new thread after a one second sleep; an interrupt during the sleep
        // skips both the download and the counter update.
        new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    Thread.sleep(1000);
                    // An Ultra folder is made at the external storage root if absent, while the
                    // download itself targets Pictures/Ultra through
                    // setDestinationInExternalPublicDir.
                    File path = new File(Environment.getExternalStorageDirectory() + "/Ultra");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(url); //Takes url String
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    Random random = new Random();
                    // nextInt() spans the whole int range, negatives included, so names such as
                    // "Ultra/-1520.png" are possible, and the name ends in .png whatever the
                    // source format.
                    int index = random.nextInt();
                    // Wi-Fi or mobile data may be used but not while roaming; DownloadManager
                    // performs the transfer in the background under the title "Ultra".
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false).setTitle("Ultra")
                            .setDescription("HighQuality")
                            // From Android 10 the folder must be a standard one, so Ultra lies in Pictures.
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Ultra/" + index + ".png");

                    // enqueue only queues the request, so the counters below are updated without
                    // waiting for the file to arrive.
                    downloadManager.enqueue(request);
                    // Opens the system downloads list when the snackbar action is tapped.
                    final Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    // Firebase delivers listener callbacks on the main thread, so the view and
                    // snackbar calls below run there even though the read starts on the worker
                    // thread.
                    databaseReference.child("images").child(imageModel.getCategory()).child(imageModel.getKey()).child("downloads").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The fetched value plus one is written back, e.g. 9 becomes 10; the
                            // node must hold a number for the unboxing to int.
                            int count = dataSnapshot.getValue(Integer.class);
                            final int downloads = count + 1;
                            databaseReference.child("images").child("All Wallpaper").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // When All Wallpaper also holds the key, its counter is
                                    // written first and the category counter, spinner stop and
                                    // snackbar follow in its completion; otherwise only the
                                    // category counter is written and the snackbar shows at once.
                                    if (dataSnapshot.hasChild(imageModel.getKey())) {
                                        databaseReference.child("images").child("All Wallpaper").child(imageModel.getKey()).child("downloads").setValue(downloads).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                databaseReference.child("images").child(imageModel.getCategory()).child(imageModel.getKey()).child("downloads").setValue(downloads);
                                                imageView.clearAnimation();
                                                Snackbar snackbar = Snackbar
                                                        .make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                        .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)
                                                        .setActionTextColor(getResources().getColor(R.color.white))
                                                        .setTextColor(getResources().getColor(R.color.white))
                                                        .setBackgroundTint(getResources().getColor(R.color.black))
                                                        .setAction("Show Image", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                startActivity(intent);
                                                                overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                                            }
                                                        });


                                                snackbar.show();

                                            }
                                        });
                                    } else {
                                        databaseReference.child("images").child(imageModel.getCategory()).child(imageModel.getKey()).child("downloads").setValue(downloads);
                                        imageView.clearAnimation();
                                        Snackbar snackbar = Snackbar
                                                .make(download, "Downloaded", Snackbar.LENGTH_LONG)
                                                .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)
                                                .setActionTextColor(getResources().getColor(R.color.white))
                                                .setTextColor(getResources().getColor(R.color.white))
                                                .setBackgroundTint(getResources().getColor(R.color.black))
                                                .setAction("Show Image", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                                    }
                                                });


                                        snackbar.show();
                                    }
                                }

                                // A cancelled read stops the spinner and briefly shows the
                                // database error message.
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    imageView.clearAnimation();
                                    Snackbar.make(download, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
                                }
                            });

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            imageView.clearAnimation();
                            Snackbar.make(download, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    });


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Only request code 1, the one checkPermission uses, is handled: a denial shows "Denied" and a
     * grant needs no action. An empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    Toast.makeText(OnImageActivity.this, "Denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Returns whether read storage permission is already held; when it is not, it also asks for it
     * with request code 1 and returns false without waiting for the answer.
     */
    public boolean checkPermission() {
        boolean permission;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            permission = true;
        }
        return permission;

    }
    /**
     * Re-reads the extras on each start so the fields match the current intent, then registers the
     * Wi-Fi state receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        categoryst=getIntent().getStringExtra("category");
        imagesize=getIntent().getLongExtra("imagesize",0);
        downloads_count=getIntent().getIntExtra("downloads",0);
        hasadv=getIntent().getIntExtra("hasadv",0);
        key=getIntent().getStringExtra("key");
        url=getIntent().getStringExtra("imageurl");
        // Registered here and unregistered in onStop so the two calls stay paired across every
        // start and stop; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);

    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
}
