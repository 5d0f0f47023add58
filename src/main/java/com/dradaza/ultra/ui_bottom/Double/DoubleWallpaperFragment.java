/*
 * Shows a vertical, page-snapping feed of double-wallpaper entries read from the Firebase node
 * images/Double, six at a time. onCreateView wires the list, then either runs the first query when
 * the static models list is empty or rebinds the list it already holds. It also installs the
 * scroll, tap, refresh and scroll-to-top listeners. The scroll listener asks getVideos for the
 * next page and starts the VideoView of the first fully visible row once scrolling stops. A tap
 * opens OnVideoActivity with the tapped entry's fields, sometimes after an interstitial ad counted
 * by the static ad_count, and a broadcast receiver for wifi state changes is active only between
 * onStart and onStop.
 */
package com.dradaza.ultra.ui_bottom.Double;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dradaza.ultra.DoubleModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.RecyclerItemClickListener;
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

/**
 * Keeps the feed, adapter, list view and ad counter in static fields, so they outlive a single
 * view and are shared by every instance of the fragment.
 */
public class DoubleWallpaperFragment extends Fragment {

    FloatingActionButton gettopbtn;
    /**
     * Being static, the list survives view recreation. onCreateView only queries Firebase while it
     * is empty, and getVideos appends to it in place.
     */
    public static ArrayList<DoubleModel> models=new ArrayList<>();
    public static RecyclerViewAdapter recyclerViewAdapter;
    public static RecyclerView recyclerView;
    public static LinearLayoutManager layoutManager;
    /**
     * Positions of the first and last fully shown rows, refreshed on every scroll state change.
     * They are -1 when no row is fully visible.
     */
    int firstVisibleRow,lastVisibleRow;
    /**
     * Positions of the first and last rows that are at least partly shown, also refreshed on every
     * scroll state change.
     */
    int firstvisible,lastvisible;
    int last=0;
    boolean control =true;
    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    SwipeRefreshLayout refreshLayout;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    /**
     * Guards against overlapping page queries. getVideos sets it, and only a page with new entries
     * or a cancelled query clears it.
     */
    boolean isLoading = false;

    private InterstitialAd mInterstitialAd;
    /**
     * Static, so the tap count carries on when the fragment's view is created again.
     */
    public static int ad_count=4;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_double, container, false);
        // The same instance serves getVideoViewForRow and the load-more check, so both map
        // positions through this one manager.
        layoutManager=new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        gettopbtn=root.findViewById(R.id.double_top);
        recyclerView=root.findViewById(R.id.recyclerview_double);
        refreshLayout=root.findViewById(R.id.double_refreshlayout);

        // Sets the flag on the host activity's whole window, not just on this fragment's views.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(getContext(),RecyclerView.VERTICAL);
        // for divider line of recyclerview
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(),R.drawable.divider));


        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(dividerItemDecoration);

        if (models.isEmpty()){
            // Reads the first six children of images/Double once. getVideos then pages on from the
            // key of the last loaded entry.
            databaseReference.child("images").child("Double")
                    .limitToFirst(6).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // With no children, only the progress bar is hidden. models stays empty and no
                    // adapter is set, so the list stays blank.
                    if (!snapshot.hasChildren()){
                        root.findViewById(R.id.double_progressbar).setVisibility(View.GONE);
                        return;
                    }

                    // Replaces the static list with a fresh one, so the adapter below and later
                    // getVideos calls share this same instance.
                    models = new ArrayList<>();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        DoubleModel doubleModel=ds.getValue(DoubleModel.class);
                        models.add(doubleModel);
                    }
                    // getVideos reads its item count from recyclerViewAdapter, so the adapter has
                    // to exist before any page is requested.
                    recyclerViewAdapter = new RecyclerViewAdapter(getContext(),models);
                    root.findViewById(R.id.double_progressbar).setVisibility(View.GONE);
                    recyclerView.setAdapter(recyclerViewAdapter);

                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    root.findViewById(R.id.double_progressbar).setVisibility(View.GONE);
                    // On a failed read, the progress bar is hidden and the Firebase error message
                    // is shown as a toast.
                    Toast.makeText(root.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }else
        {
            // Reuses entries loaded by an earlier view, so returning to the fragment shows them at
            // once without a query.
            recyclerViewAdapter = new RecyclerViewAdapter(getContext(),models);
            root.findViewById(R.id.double_progressbar).setVisibility(View.GONE);
            recyclerView.setAdapter(recyclerViewAdapter);
        }


        // to get item in recyclerview by 1 by 1
        SnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper settles each fling on a single row. That leaves one row fully visible
        // when scrolling stops, which the idle branch below relies on through firstVisibleRow.
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setOnFlingListener(snapHelper);

        {
            // Starts row 0's video only if a view for that position exists at this point. On
            // completion it seeks to 1 ms and starts again, so the clip loops.
            final VideoView videoView = getVideoViewForRow(0);
            if (videoView != null) {
                videoView.start();
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        videoView.seekTo(1);
                        videoView.start();
                    }
                });

            }
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // These calls return RecyclerView.NO_POSITION, which is -1, when no row is fully
                // shown. getVideoViewForRow then finds no view and returns null.
                firstVisibleRow = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                lastVisibleRow = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                firstvisible=((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                lastvisible=((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();


                // Child count is the number of rows laid out on screen, while item count is every
                // entry the adapter holds.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading)
                {
                    // Loads more once the last visible position reaches the end: e.g. 3 children
                    // shown from position 4 with 6 items gives 3 + 4 >= 6. getVideos sets isLoading
                    // until its page arrives, so further scroll-state changes start no other query.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount )
                    {
                        // With no rows laid out, pastVisibleItems is -1. This check keeps an empty
                        // list from calling getVideos, which would otherwise index models at -1.
                        if (pastVisibleItems >= 0 )
                        {
                            getVideos();
                        }
                    }
                }

                // Playback changes only happen once scrolling has fully stopped and there is data
                // to show.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !models.isEmpty()) {
                    VideoView currentVideoView;

                    currentVideoView = getVideoViewForRow(firstVisibleRow);
                    final VideoView currentVideoView1=currentVideoView;
                    if (currentVideoView != null) {
                        currentVideoView.start();
                        currentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(final MediaPlayer mediaPlayer) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            mediaPlayer.reset();
                                            mediaPlayer.release();
                                            currentVideoView1.seekTo(1);

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    currentVideoView = getVideoViewForRow(lastVisibleRow);
                    final VideoView currentVideoView2=currentVideoView;
                    if (currentVideoView != null) {
                        // This listener is set on the first fully visible row's view and replaces
                        // the one installed just above. When that video ends, the last fully
                        // visible row's video is paused and rewound to 1 ms.
                        currentVideoView1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                currentVideoView2.pause();
                                currentVideoView2.seekTo(1);
                            }
                        });
                    }


                }
            }
        });



        //for interstitial ad

        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Loads one ad for this view. Whether it has arrived is only checked when a row is tapped.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        recyclerView.addOnItemTouchListener( new RecyclerItemClickListener(getContext(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, final int position) {

                // An ad is tried on every fourth open. The counter starts at 4, so the first tap
                // qualifies, and every open moves it on, so three plain opens follow before the
                // next ad.
                if (ad_count%4==0){
                    // With a loaded ad, the counter moves on and the ad is shown. The detail
                    // screen opens only from onAdClosed, once the user dismisses the ad.
                    if (mInterstitialAd.isLoaded()){
                        ad_count++;
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent=new Intent(getContext(),OnVideoActivity.class);
                                intent.putExtra("videourl",models.get(position).getVideourl());
                                intent.putExtra("imageurl1",models.get(position).getFirstimageurl());
                                intent.putExtra("imageurl2",models.get(position).getSecondimageurl());
                                intent.putExtra("key",models.get(position).getKey());
                                intent.putExtra("downloads",models.get(position).getDownloads());
                                intent.putExtra("hasadv",models.get(position).getHasadv());
                                intent.putExtra("category",models.get(position).getCategory());
                                // Sends a one-based position, so a tap on the first row sends 1.
                                // The size extra is the number of entries loaded so far, not the
                                // size of the whole feed.
                                intent.putExtra("position",position+1);
                                intent.putExtra("size",models.size());
                                intent.putExtra("imagesize",models.get(position).getSize());


                                // Requests the next ad after one is closed, so a later qualifying
                                // tap can show it.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());

                                startActivity(intent);
                                // Replaces the default activity transition with the slide-in and
                                // slide-out animations.
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });


                    }else {
                        // When the ad is not ready, the counter still advances, so this cycle
                        // passes without an ad. For example, 4 becomes 5 and the next chance comes
                        // at 8.
                        ad_count++;
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent=new Intent(getContext(),OnVideoActivity.class);
                        intent.putExtra("videourl",models.get(position).getVideourl());
                        intent.putExtra("imageurl1",models.get(position).getFirstimageurl());
                        intent.putExtra("imageurl2",models.get(position).getSecondimageurl());
                        intent.putExtra("key",models.get(position).getKey());
                        intent.putExtra("downloads",models.get(position).getDownloads());
                        intent.putExtra("hasadv",models.get(position).getHasadv());
                        intent.putExtra("category",models.get(position).getCategory());
                        intent.putExtra("position",position+1);
                        intent.putExtra("size",models.size());
                        intent.putExtra("imagesize",models.get(position).getSize());

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                    }
                }
                else {
                    // Taps that fall between qualifying counts also advance the counter and open
                    // the detail screen straight away.
                    ad_count++;
                    Intent intent=new Intent(getContext(),OnVideoActivity.class);
                    intent.putExtra("videourl",models.get(position).getVideourl());
                    intent.putExtra("imageurl1",models.get(position).getFirstimageurl());
                    intent.putExtra("imageurl2",models.get(position).getSecondimageurl());
                    intent.putExtra("key",models.get(position).getKey());
                    intent.putExtra("downloads",models.get(position).getDownloads());
                    intent.putExtra("hasadv",models.get(position).getHasadv());
                    intent.putExtra("category",models.get(position).getCategory());
                    intent.putExtra("position",position+1);
                    intent.putExtra("size",models.size());
                    intent.putExtra("imagesize",models.get(position).getSize());

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                }

            }

            // Long presses are received but do nothing.
            @Override public void onLongItemClick(View view, int position) {
            }
        })
        );



        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });

        //for button to get to top of recyclerview

        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the list back to the first row rather than jumping there.
                recyclerView.smoothScrollToPosition(0);
            }
        });


        return root;
    }


    /**
     * Requests the next page ordered by key, starting at the key of the last loaded entry. For
     * example, with entries k1 to k6 loaded, startAt(k6) with limitToFirst(6) returns k6 to k11,
     * and k6 is removed before all six are added, giving 11 entries.
     */
    private void getVideos(){
        isLoading = true;
        // The start key comes from the adapter's last position, so models and the adapter's count
        // must match when this runs.
        databaseReference.child("images").child("Double").orderByKey().limitToFirst(6).startAt(models.get(recyclerViewAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Drops the current last item because startAt returns it again; removing
                        // it first keeps the list free of that duplicate. A result without a new
                        // item is the end of the feed: the list stays and isLoading stays true.
                        if (snapshot.getChildrenCount() > 1) {
                            models.remove(recyclerViewAdapter.getItemCount() - 1);
                            for (DataSnapshot ds : snapshot.getChildren()) {
                                DoubleModel doubleModel=ds.getValue(DoubleModel.class);
                                models.add(doubleModel);
                            }
                            // Rebinds every row, because the removal and the appends changed the
                            // list in more than one place.
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A failed query clears the flag, so a later scroll state change can try
                        // the same page again.
                        isLoading = false;
                    }
                });
    }

    /**
     * Maps an adapter position to the VideoView inside its row. It returns null when no view is
     * laid out for that position, such as -1 or a row that has scrolled off screen.
     */
    private VideoView getVideoViewForRow(int row) {
        View currentView = layoutManager.findViewByPosition(row);
        if (currentView == null) return null;
        return (VideoView) currentView.findViewById(R.id.rowdouble_video);
    }


    /**
     * Runs from the swipe-to-refresh listener.
     */
    private void Refresh_Data() {

        // Refresh only binds a new adapter to the data already loaded and makes no new query. On
        // an empty list it binds nothing and only stops the refresh spinner.
        if (!models.isEmpty())
        {
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(getContext(),models);
            recyclerView.setAdapter(adapter);
        }
        // Stops the spinner in both cases, including when nothing was rebound.
        refreshLayout.setRefreshing(false);

    }


    @Override
    public void onStart() {
        super.onStart();
        // listen for wifi state changes
        IntentFilter makefilter=new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        // Registered here and unregistered in onStop, so the receiver only gets wifi state
        // broadcasts while the fragment is started.
        getActivity().registerReceiver(receiver, makefilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Has to pair with the registration in onStart. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }


}
