/*
 * Shows the entries under the database node images/Double as a vertical list of video rows that
 * snaps one row per fling, and opens OnVideoActivity for a tapped row. onCreate wires the views
 * and attaches a persistent database listener; that listener and Refresh_Data each replace
 * imageModels and set a new RecyclerViewAdapter, and the scroll and click listeners read
 * imageModels by adapter position. When scrolling stops, the video in the first fully visible row
 * starts and loops. A tap shows a loaded interstitial first and launches the detail screen when
 * the ad closes, or launches it directly. The wifi receiver is registered only between onStart and
 * onStop, and onDestroy detaches the database listener.
 */
package com.dradaza.ultra.ui_bottom.Double;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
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
import com.dradaza.ultra.DoubleModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.RecyclerItemClickListener;
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

public class OnVideoRecycleActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    TextView closetxt;
    private LinearLayoutManager mLayoutManager;
    /**
     * Adapter positions of the first and last fully visible rows, refreshed on every scroll state
     * change; LinearLayoutManager reports -1 when no row is fully visible.
     */
    int firstVisibleRow, lastVisibleRow;
    RecyclerViewAdapter recyclerViewAdapter;
    int lastvisible;
    int firstvisible;
    private AdView mAdView;
    int last = 0;
    boolean control = true;
    /**
     * Replaced by a new list on every load rather than cleared, and it must match the adapter
     * currently set, because the click handler indexes it with the tapped adapter position.
     */
    ArrayList<DoubleModel> imageModels = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    String category;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    /**
     * Registered in onStart and unregistered in onStop, so it only receives wifi state changes
     * while the activity is visible.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();
    /**
     * Kept so onDestroy can remove this exact listener instance; removing a different instance
     * would leave this one attached.
     */
    ValueEventListener valueEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_video_recycle);

        gettopbtn = findViewById(R.id.imagerecycle_top);
        refreshLayout = findViewById(R.id.imagerecycle_refreshlayout);
        recyclerView = findViewById(R.id.recycleview_imagegrid);
        progressBar = findViewById(R.id.imagerecycle_progressbar);
        closetxt = findViewById(R.id.imagerecycle_close);

        // The same flag is passed as value and mask, so only the hardware-acceleration bit of the
        // window flags changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = ContextCompat.getDrawable(this, R.drawable.divider);
        // Replaces the default divider drawable with R.drawable.divider, drawn between rows
        // because the decoration is VERTICAL like the layout manager.
        dividerItemDecoration.setDrawable(horizontalDivider);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(dividerItemDecoration);

        category = getIntent().getStringExtra("category");

        // Persistent listener: it fires once now and again on every change under images/Double,
        // rebuilding the list and adapter each time, so the scroll position resets; onDestroy
        // removes it.
        valueEventListener = databaseReference.child("images").child("Double").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An empty node still goes on below: the loop adds nothing and an empty adapter is
                // set, so the list is cleared rather than keeping old rows.
                if (!dataSnapshot.hasChildren()) {
                    findViewById(R.id.imagerecycle_progressbar).setVisibility(View.GONE);

                }


                // A fresh list, so the adapter built on the previous load keeps its own list while
                // the new adapter and the click handler use this one.
                imageModels = new ArrayList<>();

                for (DataSnapshot itemdata : dataSnapshot.getChildren()) {

                    // Each child is mapped to a DoubleModel in the snapshot's child order, and
                    // that order gives the row positions.
                    DoubleModel doublemodel = itemdata.getValue(DoubleModel.class);
                    imageModels.add(doublemodel);
                }
                recyclerViewAdapter = new RecyclerViewAdapter(OnVideoRecycleActivity.this, imageModels);
                findViewById(R.id.imagerecycle_progressbar).setVisibility(View.GONE);
                recyclerView.setAdapter(recyclerViewAdapter);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                findViewById(R.id.imagerecycle_progressbar).setVisibility(View.GONE);
                // The database error message is shown on a snackbar anchored to the list; the
                // previous rows stay in place.
                Snackbar.make(recyclerView, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until one of Refresh_Data's callbacks sets it back to
                // false.
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });

        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        closetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper makes each fling settle on a single row, so one row at a time ends up
        // fully visible for the scroll listener below.
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setOnFlingListener(snapHelper);

        final VideoView videoView = (VideoView) recyclerView.getChildAt(0);
        if (videoView != null) {
            videoView.start();
            // On completion the video seeks to 1 ms and starts again, so this first row loops
            // instead of stopping.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.seekTo(1);
                    videoView.start();

                }
            });
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The completely visible positions drive playback; the partly visible positions in
                // the next two lines are stored but play no part in the playback decision.
                firstVisibleRow = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                lastVisibleRow = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                firstvisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                lastvisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Once scrolling settles, play the fully visible row and stop the trailing one at its end
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !imageModels.isEmpty()) {
                    // getVideoViewForRow gives null when the position is not laid out, including
                    // -1 when no row is fully visible, so nothing starts in that case.
                    VideoView videoView = getVideoViewForRow(firstVisibleRow);
                    if (videoView != null) {
                        videoView.start();
                        // Each time scrolling stops, this replaces the row's completion listener
                        // with one that restarts the player and seeks to 1 ms, so the visible row
                        // loops.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.start();
                                videoView.seekTo(1);

                            }
                        });
                    }
                    // A trailing row other than the playing one keeps a listener that pauses it at
                    // its end instead of looping.
                    VideoView lastvide = getVideoViewForRow(lastVisibleRow);
                    // When only one row is fully visible, both positions are equal, so the looping
                    // listener set just above is not replaced by the pausing one.
                    if (lastvide != null && lastVisibleRow != firstVisibleRow) {
                        lastvide.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                lastvide.pause();
                                lastvide.seekTo(1);

                            }
                        });
                    }
                }
            }

        });





        // The first ad is requested here, so it may already be loaded when the user first taps a
        // row.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());



        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // If no ad has finished loading, the else branch launches immediately with the
                // same extras, so a tap never waits for an ad.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            // imageModels is read when the ad closes, not at the tap, so a reload
                            // in between is indexed with the same position.
                            Intent intent = new Intent(OnVideoRecycleActivity.this, OnVideoActivity.class);
                            intent.putExtra("videourl", imageModels.get(position).getVideourl());
                            intent.putExtra("imageurl1", imageModels.get(position).getFirstimageurl());
                            intent.putExtra("imageurl2", imageModels.get(position).getSecondimageurl());
                            intent.putExtra("key", imageModels.get(position).getKey());
                            intent.putExtra("downloads", imageModels.get(position).getDownloads());
                            intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                            intent.putExtra("category", imageModels.get(position).getCategory());
                            // Sent as a 1-based index alongside the total count: tapping the third
                            // of 10 rows (position 2) sends position 3 and size 10.
                            intent.putExtra("position", position + 1);
                            intent.putExtra("size", imageModels.size());
                            intent.putExtra("imagesize", imageModels.get(position).getSize());




                            // The next ad is requested as soon as this one closes; until it loads,
                            // isLoaded is false and taps take the direct path.
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());


                            // Called after startActivity, so the transition applies to this launch.
                            startActivity(intent);
                            overridePendingTransition(R.anim.slidein, R.anim.slideout);
                        }
                    });
                } else {
                    // Builds the same extras as the ad path, including the 1-based position, and
                    // launches right away.
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                    Intent intent = new Intent(OnVideoRecycleActivity.this, OnVideoActivity.class);
                    intent.putExtra("videourl", imageModels.get(position).getVideourl());
                    intent.putExtra("imageurl1", imageModels.get(position).getFirstimageurl());
                    intent.putExtra("imageurl2", imageModels.get(position).getSecondimageurl());
                    intent.putExtra("key", imageModels.get(position).getKey());
                    intent.putExtra("downloads", imageModels.get(position).getDownloads());
                    intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                    intent.putExtra("category", imageModels.get(position).getCategory());
                    intent.putExtra("position", position + 1);
                    intent.putExtra("size", imageModels.size());
                    intent.putExtra("imagesize", imageModels.get(position).getSize());




                    startActivity(intent);
                    overridePendingTransition(R.anim.slidein, R.anim.slideout);
                }
            }


            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));


    }

    /**
     * Converts an adapter position into the laid-out row through the layout manager, then finds
     * that row's VideoView by id; it returns null for rows that are off screen or for position -1.
     */
    private VideoView getVideoViewForRow(int row) {
        View view = mLayoutManager.findViewByPosition(row);

        if (view == null) {
            return null;
        } else {
            return (VideoView) view.findViewById(R.id.rowdouble_video);
        }


    }

    /**
     * One-shot reload for pull-to-refresh. The spinner stops on success and on onCancelled.
     */
    private void Refresh_Data() {

        // A single-value read delivers the current data once and then detaches itself, unlike the
        // persistent listener attached in onCreate.
        databaseReference.child("images").child("Double").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                // Replaced the same way as in onCreate's listener, so the click handler indexes
                // the list that the new adapter shows.
                imageModels = new ArrayList<>();
                for (DataSnapshot itemdata : dataSnapshot.getChildren()) {
                    DoubleModel imagemodel = itemdata.getValue(DoubleModel.class);
                    imageModels.add(imagemodel);


                }

                // This local variable shadows the field, so the recyclerViewAdapter field still
                // refers to the adapter from the last persistent-listener update.
                RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter(OnVideoRecycleActivity.this, imageModels);
                recyclerView.setAdapter(recyclerViewAdapter);
                // Stops the spinner that onRefresh turned on; onCancelled stops it too, so a
                // failed read does not leave it spinning.
                refreshLayout.setRefreshing(false);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                refreshLayout.setRefreshing(false);
                Snackbar.make(recyclerView, databaseError.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Must stay paired with the unregisterReceiver call in onStop, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(receiver , intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the persistent listener attached in onCreate, so database changes no longer
        // rebuild the adapter after the activity is destroyed.
        databaseReference.child("images").child("Double").removeEventListener(valueEventListener);
    }


}
