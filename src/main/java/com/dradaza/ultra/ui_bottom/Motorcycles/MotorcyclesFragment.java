/*
 * Shows the Motorcycles images stored in Firebase Realtime Database as a three-column grid,
 * loading the first 15 entries and then further pages as the user scrolls to the end. The entries
 * live in a static list shared by every instance of the fragment, so a recreated view reuses them
 * instead of querying again, and the paging query appends to that same list. One scroll listener
 * drives both paging and a go-to-top button. A tap checks connectivity, may show an interstitial
 * ad, and then opens OnImageSlider with the tapped entry's fields. The tapped index is kept
 * statically so onStart can scroll back to it, and onStart and onStop register and unregister a
 * Wi-Fi state receiver as a pair.
 */
package com.dradaza.ultra.ui_bottom.Motorcycles;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dradaza.ultra.ImageModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.RecyclerItemClickListener;
import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.dradaza.ultra.ui_bottom.home.HomeRecyclerAdapter;
import com.dradaza.ultra.ui_bottom.home.RecyclerViewMargin;
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

public class MotorcyclesFragment extends Fragment {
    StorageReference storageReference;
    HomeRecyclerAdapter homeRecyclerAdapter;
    SwipeRefreshLayout refreshLayout;
    DatabaseReference databaseReference;
    public RecyclerView recyclerView;
    /**
     * Static, so it outlives any single fragment instance; onCreateView skips the first query
     * whenever it already holds entries, and getImages appends each new page to it.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    FloatingActionButton gettopbtn;
    ProgressBar progressBar;
    /**
     * Index of the first visible item from the previous onScrolled call, compared with the current
     * one to tell scrolling up from scrolling down.
     */
    int last = 0;
    /**
     * True after the go-to-top button was shown and false after it was hidden, so each change of
     * scroll direction toggles the button only once.
     */
    boolean control = true;
    GridLayoutManager layoutManager;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    /**
     * Static index of the last tapped item; it survives the trip to the slider and a new fragment
     * instance, so onStart can scroll back to it.
     */
    private static int position;
    private InterstitialAd mInterstitialAd ;
    /**
     * Set while a page request is in flight, so repeated scroll callbacks near the end do not
     * start overlapping queries.
     */
    boolean isLoading = false;
    /**
     * Root references, taken once per instance; the queries below navigate to images/Motorcycles
     * from the database root.
     */
    public MotorcyclesFragment() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_motorcycles, container, false);
        gettopbtn = view.findViewById(R.id.motor_top);
        refreshLayout = view.findViewById(R.id.motor_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_motor);
        progressBar = view.findViewById(R.id.motor_progressbar);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Only an empty list triggers the network fetch of the first 15 children; otherwise the
        // held entries are shown at once.
        if (imageModels.isEmpty()) {
            databaseReference.child("images").child("Motorcycles").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (!snapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // The static field is pointed at a fresh list, and each child snapshot is
                    // mapped to an ImageModel in the order the query returns them.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    // The Toast uses the RecyclerView's context, and the progress bar is hidden so
                    // a failed load does not leave the spinner running.
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            // the image list is static, but a new fragment instance has no adapter yet
            if (homeRecyclerAdapter == null) {
                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            }
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }
        /////////////////////////  Refresh Layout \\\\\\\\\\\\\\\\\\\\\\\\
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe does not query the database again: Refresh_Data only rebuilds the
                // adapter over the entries already held and then stops the spinner.
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });
        //////////////////////   Go Top \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });
        //////// This ScrollListener will show FloatButton when User Scroll Up or Down \\\\\\\\\\\\
        // and when recyclerview scroll on position 0 it will hide floatbutton
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //// pagination For Recyclerview\\\\\\\\\\\\\
                int visible = layoutManager.getChildCount();
                int total = layoutManager.getItemCount();
                int firstvisibleposition = layoutManager.findFirstVisibleItemPosition();
                // load the next page once the end of the list is visible
                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        if ((visible + firstvisibleposition) >= total) {
                            if (firstvisibleposition >= 0) {
                                getImages();
                            }
                        }
                    }
                }

                // Shows the button only when the first visible index fell since the last callback
                // (scrolling up), the button is hidden, and the user is past index 8; e.g. last
                // 30, now 27 shows it. The click listener set here also hides the button after
                // jumping to the top.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {

                    gettopbtn.setVisibility(View.VISIBLE);

                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }
                // Parsed as (scrolling down while shown) or (index below 8), so the button
                // disappears near the top whatever the direction; at exactly 8 neither branch
                // fires and the button keeps its state.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });
        ////////////////////// Ad \\\\\\\\\\\\\\\\\\
        mInterstitialAd = new InterstitialAd(getContext());
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
        //////////////////////////////////////// On Item Click \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                //for checking connection
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo == null) {
                    Snackbar snackbar = Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT);
                    snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE);
                    snackbar.show();
                } else {
                    // Stored before any ad is shown, so returning from the slider scrolls back to
                    // this item even if the ad path was taken.
                    position = index;
                    // Increments the counter shared through AllWallpaper on every tap that passes
                    // the connectivity check, whether or not an ad is shown.
                    AllWallpaper.ad_count++;
                    // When an ad is ready the slider opens only after the ad closes, through the
                    // listener set just after show(); otherwise the slider opens at once with the
                    // same extras.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(index).getImageurl());
                                intent.putExtra("key", imageModels.get(index).getKey());
                                intent.putExtra("downloads", imageModels.get(index).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(index).getHasadv());
                                intent.putExtra("category", imageModels.get(index).getCategory());
                                // The position extra is one-based: tapping index 0 sends 1. The
                                // size extra is the count of entries loaded so far, not the number
                                // stored in the database.
                                intent.putExtra("position", index + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(index).getSize());
                                //Ads
                                // Loads the next ad before leaving, so a later tap can show it.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl", imageModels.get(index).getImageurl());
                        intent.putExtra("key", imageModels.get(index).getKey());
                        intent.putExtra("downloads", imageModels.get(index).getDownloads());
                        intent.putExtra("hasadv", imageModels.get(index).getHasadv());
                        intent.putExtra("category", imageModels.get(index).getCategory());
                        intent.putExtra("position", index + 1);
                        intent.putExtra("size", imageModels.size());
                        intent.putExtra("imagesize", imageModels.get(index).getSize());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
        return view;
    }

    /////////////////////////////////// Pagination  \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    private void getImages() {
        isLoading = true;
        // startAt is inclusive, so the reply begins with the last held entry and a page can add at
        // most 14 new ones. Example: holding 15 entries ending at key K15, the reply is K15 to
        // K29; K15 is removed and all 15 children are appended, giving 29. The last index comes
        // from the adapter's item count, so the adapter must be built over this same list.
        databaseReference.child("images").child("Motorcycles").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getChildrenCount() > 1) {
                    // Drops the last held item because the reply brings it back as its first child.
                    // A reply with no new item leaves isLoading true, so paging stops until the
                    // list is rebuilt.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    // The whole grid is redrawn because one entry was removed and several appended
                    // in the same step.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Clearing the flag on failure lets the next scroll to the end retry the same
                // page.
                isLoading = false;
            }
        });
    }

    /**
     * Builds a new adapter over the same static list and drops the swipe spinner at once; no
     * entries are fetched or reset.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }


    //when the page close or stop or any reason in which this page will not visible then stop the wifi Receiver
    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the registration in onStart, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    //when the page start or visible then start the wifi Receiver
    @Override
    public void onStart() {
        super.onStart();
        // Listens only for Wi-Fi enable/disable broadcasts while the fragment is started.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, intentFilter);
        // Zero is skipped because the grid already starts at the top; any other stored index is
        // restored once the view exists, as onStart runs after onCreateView.
        if (position != 0) {
            /// Scroll to that position During back from Onsliderclick
            recyclerView.scrollToPosition(position);
        }
    }
}
