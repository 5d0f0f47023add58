/*
 * Loads every record under images/<category> from Firebase Realtime Database once, shows them in a
 * grid, and opens OnImageSlider for a tapped cell, showing a loaded interstitial ad first when one
 * is ready. The static imageModels list is replaced on the first load and on each
 * swipe-to-refresh; the adapter and the tap handler both read it, so a tapped index only matches
 * when both see the same list. A scroll listener shows or hides a back-to-top button, and a
 * wifi-state receiver is registered from onStart to onStop.
 */
package com.dradaza.ultra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.dradaza.ultra.ui_bottom.home.GridAdapter;

import java.util.ArrayList;

public class OnImageGridActivity extends AppCompatActivity{
 TextView closetxt;
    GridView gridView;
     /**
      * Static, so the list outlives this activity; each load assigns a new list instead of
      * clearing the old one, so an adapter built earlier keeps the list it was given.
      */
     public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
   StorageReference storageReference= FirebaseStorage.getInstance().getReference();
     String category;
     ProgressBar progressBar;
     SwipeRefreshLayout refreshLayout;
     /**
      * Static and set to the grid index on every online tap.
      */
     private static int position;
    FloatingActionButton gettopbtn;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * last holds the first visible index from the previous onScroll call; control is true while
     * the top button was last shown and false once hidden, so each branch fires only on a change
     * of direction.
     */
    int last=0;boolean control=true;
    /**
     * Registered in onStart and unregistered in onStop; these must stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private wifiStateReceiver receiver=new wifiStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_image_grid);
        gettopbtn=findViewById(R.id.imagegrid_top);
        refreshLayout=findViewById(R.id.imagegrid_refreshlayout);
        gridView=findViewById(R.id.gridview_imagegrid);
        progressBar=findViewById(R.id.imagegrid_progressbar);
        closetxt=findViewById(R.id.imagegrid_close);
        getWindow().setFlags(LayoutParams.FLAG_HARDWARE_ACCELERATED,
                LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The extra picks the database path images/<category> used both here and in Refresh_Data.
        category=getIntent().getStringExtra("category");
        databaseReference.child("images").child(category).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty node hides the spinner here; the code below still runs, sets an adapter
                // over an empty list and hides the spinner again.
                if (!dataSnapshot.hasChildren()){
                progressBar.setVisibility(View.GONE);
                }
                imageModels=new ArrayList<ImageModel>();
                for (DataSnapshot data:dataSnapshot.getChildren()){
                    ImageModel imageModel=data.getValue(ImageModel.class);
                    imageModels.add(imageModel);
                }
                // Grid positions index into this same list, which the item click handler reads
                // with imageModels.get(i).
                GridAdapter gridAdapter=new GridAdapter(OnImageGridActivity.this,R.layout.row,imageModels);
                progressBar.setVisibility(View.GONE);
                gridView.setAdapter(gridAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the spinner is hidden and the grid is left with no adapter, showing
                // only the database error message.
                progressBar.setVisibility(View.GONE);
                Snackbar.make(gridView, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns on the swipe spinner; Refresh_Data turns it off on both success and
                // failure.
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });
        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridView.setSelection(0);
            }
        });
        closetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Shows the button when scrolling back up past index 8 while it is hidden.
                // Example: last=20, i=19, control=false shows it and sets control=true; a further
                // i=18 matches neither branch, so nothing changes; i=19 afterwards hides it. At i
                // exactly 8 neither branch applies.
                if (i<last && !control && i>8){
                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the listener set in onCreate; this one also hides the button after
                    // jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gridView.setSelection(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control=true;
                }else if ((i>last && control) || i<8){
                    gettopbtn.setVisibility(View.GONE);
                    control=false;
                }
                // Updated on every call so the next call can compare direction.
                last=i;

            }
        });
        // The first ad is requested at creation so it may be loaded by the first tap.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // A null active network means no connection; the tap then only shows a message and
                // opens nothing.
                ConnectivityManager manager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo=manager.getActiveNetworkInfo();
                if (networkInfo==null){
                    Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }else {
                    position=i;
                    // Counts each online tap in the shared counter, whether or not an ad is shown.
                    AllWallpaper.ad_count++;
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The listener is attached after show(); onAdClosed fires when the user
                        // dismisses the ad, so the slider opens only then.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent=new Intent(OnImageGridActivity.this, OnImageSlider.class);
                                intent.putExtra("imageurl",imageModels.get(i).getImageurl());
                                intent.putExtra("key",imageModels.get(i).getKey());
                                intent.putExtra("downloads",imageModels.get(i).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(i).getHasadv());
                                intent.putExtra("category",imageModels.get(i).getCategory());
                                // Position is sent 1-based with the total count: tapping the third
                                // cell (i=2) of 10 sends position 3 and size 10.
                                intent.putExtra("position",i+1);
                                intent.putExtra("size",imageModels.size());
                                intent.putExtra("imagesize",imageModels.get(i).getSize());
                                // Marker extra set to the string "1".
                                intent.putExtra("onimagegrid","1");
                                // Requests the next ad before leaving, so a later tap can show
                                // another one.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                overridePendingTransition(R.anim.slidein,R.anim.slideout);
                            }
                        });
                    } else {
                        // No ad is ready, so the slider opens at once with the same extras; no new
                        // ad is requested on this path.
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent=new Intent(OnImageGridActivity.this, OnImageSlider.class);
                        intent.putExtra("imageurl",imageModels.get(i).getImageurl());
                        intent.putExtra("key",imageModels.get(i).getKey());
                        intent.putExtra("downloads",imageModels.get(i).getDownloads());
                        intent.putExtra("hasadv",imageModels.get(i).getHasadv());
                        intent.putExtra("category",imageModels.get(i).getCategory());
                        intent.putExtra("position",i+1);
                        intent.putExtra("size",imageModels.size());
                        intent.putExtra("imagesize",imageModels.get(i).getSize());
                        intent.putExtra("onimagegrid","1");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slidein,R.anim.slideout);
                    }

                }
            }
        });
    }

    /**
     * Repeats the initial query but builds a new list and adapter, and stops the swipe spinner
     * instead of hiding the progress bar.
     */
    private void Refresh_Data() {
        databaseReference.child("images").child(category).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                imageModels=new ArrayList<ImageModel>();
                for (DataSnapshot data:dataSnapshot.getChildren()){
                    ImageModel imageModel=data.getValue(ImageModel.class);
                    imageModels.add(imageModel);
                }
                GridAdapter gridAdapter=new GridAdapter(OnImageGridActivity.this,R.layout.row,imageModels);
                gridView.setAdapter(gridAdapter);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                refreshLayout.setRefreshing(false);
                Snackbar.make(gridView, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the wifi state change broadcast by its action string.
        IntentFilter intentFilter=new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(receiver,intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
}
