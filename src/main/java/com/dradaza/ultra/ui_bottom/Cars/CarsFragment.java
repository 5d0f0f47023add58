/*
 * Shows the entries stored under images/Cars in Firebase Realtime Database as a three-column grid.
 * It loads fifteen entries first and fetches more by key as the user scrolls to the end. The
 * entries sit in a static list that outlives the fragment, so a recreated view reuses them without
 * a query; the adapter, the paging query and the click handler all index into that one list.
 * Tapping a cell checks for an active network, may show an interstitial ad first, and then opens
 * OnImageSlider with that entry's fields. The tapped index is kept in a static field so onStart
 * can scroll back to it. A floating button appears when the user scrolls upward far enough and
 * jumps to the top, and a Wi-Fi state receiver is registered in onStart and unregistered in
 * onStop.
 */
package com.dradaza.ultra.ui_bottom.Cars;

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

public class CarsFragment extends Fragment {


    /**
     * Static, so loaded entries survive when the view or fragment instance is recreated. An empty
     * list is what triggers the first fetch in onCreateView, and every index used by the adapter,
     * the paging and the click code refers to this list.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();


    //Grid
    public RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Built over imageModels. getImages reads its item count as the list size, so it must always
     * wrap the current list.
     */
    HomeRecyclerAdapter homeRecyclerAdapter;


    //SwipeRefreshLayout
    SwipeRefreshLayout refreshLayout;


    private InterstitialAd mInterstitialAd;


    //Firebase
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();


    //get to top button
    FloatingActionButton gettopbtn;
    /**
     * First visible position seen by the previous onScrolled call, compared with the current one
     * to tell upward from downward scrolling.
     */
    int last = 0;
    /**
     * True right after the top button is shown and false once it is hidden, so each show or hide
     * step runs once per direction change rather than on every scroll event.
     */
    boolean control = true;


    /**
     * Set while a page request is in flight so onScrolled does not start a second request before
     * the reply arrives.
     */
    boolean isLoading = false;
    /**
     * Static index of the last tapped cell, written by the click handler and read by onStart to
     * scroll back after the slider closes; 0 means no scroll.
     */
    private static int position;


    ProgressBar progressBar;


    /**
     * Registered in onStart and unregistered in onStop. The calls must stay paired, because
     * unregistering a receiver that is not registered throws.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cars, container, false);

        gettopbtn = view.findViewById(R.id.cars_top);
        refreshLayout = view.findViewById(R.id.cars_refreshlayout);

        recyclerView = view.findViewById(R.id.gridview_cars);
        progressBar = view.findViewById(R.id.cars_progressbar);


        // Three cells per row; the paging test in onScrolled counts laid-out items, not rows.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);


        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        // Only a view created while the cache is empty queries the database. If the category has
        // no entries, the list stays empty and the query runs again on the next view creation.
        if (imageModels.isEmpty()) {
            // Single-value read of the first fifteen children under images/Cars; it does not keep
            // listening for later changes.
            databaseReference.child("images").child("Cars").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // With no children the loop adds nothing and the grid gets an empty adapter,
                    // so scrolling never pages.
                    if (!snapshot.hasChildren())
                        progressBar.setVisibility(View.GONE);

                    // A new list replaces the static one, so the adapter made below and later
                    // paging both work on this instance.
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
                public void onCancelled(@NonNull DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    // A failed read is shown to the user as a short toast with the database's
                    // message.
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();

                    isLoading = false;

                }
            });
        } else {
            // The cached list is already in memory, so the spinner is hidden at once.
            progressBar.setVisibility(View.GONE);

            // A new fragment instance reuses the cached static list
            if (homeRecyclerAdapter == null)
                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Refresh_Data does not query the database again; a swipe only rebuilds the
                // adapter over the cached list.
                Refresh_Data();

            }
        });


        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.scrollToPosition(0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();


                // Paging starts when the last laid-out item reaches the end of the loaded items.
                // Example: 15 items with 12 laid out from position 3 gives 12 + 3 = 15 >= 15, so
                // getImages runs, and isLoading then blocks repeats until the reply arrives.
                if (!imageModels.isEmpty() && !isLoading) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        // findFirstVisibleItemPosition returns -1 when nothing is laid out, so no
                        // request is sent from an empty layout.
                        if (firstVisibleItemPosition >= 0) {
                            getImages();
                        }
                    }
                }


                // Shows the button when the user scrolls upward while it is hidden and the first
                // visible position is past 8. Example: moving from 20 to 18 shows it.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the listener set earlier with one that also hides the button after
                    // jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }
                // && binds tighter than ||, so the button hides either when scrolling down while
                // it was shown or whenever the first visible position is below 8. At exactly 8
                // neither test changes it.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Kept for the next onScrolled call.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // Loaded up front so an ad can be ready by the first tap; it is requested again after each
        // close.
        mInterstitialAd = new InterstitialAd(getContext());
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int po) {


                        // Cells open only when the device reports an active network; with none, a
                        // snackbar is the only effect.
                        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        if (networkInfo == null) {
                            Snackbar.make(view, "Check Internet Connection", BaseTransientBottomBar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE).show();
                        } else {

                            // Saved in the static field so onStart can restore the scroll position
                            // after returning from the slider.
                            position = po;
                            // Shared static counter on AllWallpaper, increased on each tap that
                            // passes the network check.
                            AllWallpaper.ad_count++;

                            // If the ad is ready it is shown and the slider opens only when the ad
                            // is closed; otherwise the slider opens at once with the same extras.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {

                                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                                        // po is read when the ad closes, so it must still be a
                                        // valid index into imageModels then.
                                        intent.putExtra("imageurl", imageModels.get(po).getImageurl());
                                        intent.putExtra("key", imageModels.get(po).getKey());
                                        intent.putExtra("downloads", imageModels.get(po).getDownloads());
                                        intent.putExtra("hasadv", imageModels.get(po).getHasadv());
                                        intent.putExtra("category", imageModels.get(po).getCategory());
                                        // One-based: the first cell, po 0, is sent as 1, next to
                                        // the count of loaded entries.
                                        intent.putExtra("position", po + 1);
                                        intent.putExtra("size", imageModels.size());
                                        intent.putExtra("imagesize", imageModels.get(po).getSize());

                                        // Requests the next interstitial so one can be ready for a
                                        // later tap.
                                        mInterstitialAd.loadAd(new AdRequest.Builder().build());

                                        startActivity(intent);
                                        // Replaces the default transition with the slide
                                        // animations; it applies to the activity just started.
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                    }
                                });
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");

                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(po).getImageurl());
                                intent.putExtra("key", imageModels.get(po).getKey());
                                intent.putExtra("downloads", imageModels.get(po).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(po).getHasadv());
                                intent.putExtra("category", imageModels.get(po).getCategory());
                                intent.putExtra("position", po + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(po).getSize());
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


    /**
     * Fetches the next page by key, starting at the key of the last loaded entry. startAt includes
     * that key, so the reply repeats the entry; it is removed and the whole reply appended.
     * Example: 15 loaded plus a reply of 15 gives 15 - 1 + 15 = 29, so each page adds at most 14
     * new entries.
     */
    private void getImages() {

        isLoading = true;
        // The last entry is found through the adapter's item count, so the adapter must hold the
        // same list; the scroll check keeps the list from being empty here.
        databaseReference.child("images").child("Cars").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // A single child is only the repeated boundary entry, meaning nothing new; more
                // than one means at least one new entry.
                if (snapshot.getChildrenCount() > 1) {
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot1 : snapshot.getChildren()) {
                        imageModels.add(dataSnapshot1.getValue(ImageModel.class));
                    }
                    // Redraws the whole grid after the last entry was swapped and new ones
                    // appended.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // isLoading is cleared only when the page has a new item. A result without one
                    // leaves it true, so no further page request is made.
                    isLoading = false;
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

                // A failed request clears the flag so a later scroll can try again.
                isLoading = false;

            }
        });


    }

    /**
     * Builds a new adapter over the in-memory list and stops the refresh spinner; no network
     * request is made.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);

        // Position 0 is the start of the grid and needs no scroll. The field is static, so it
        // holds the latest tap in any instance of this class.
        if (position != 0)
            recyclerView.scrollToPosition(position);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
