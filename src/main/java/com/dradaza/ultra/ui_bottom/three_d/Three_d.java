/*
 * Shows the "images/3D" entries of the Firebase Realtime Database in a three-column grid, fetched
 * fifteen at a time into a static list so that a recreated fragment can rebind without a new
 * query. onCreateView loads the first page only when that list is empty. It then wires
 * pull-to-refresh, a scroll-to-top button, endless scrolling through getImages, and item taps that
 * open OnImageSlider, after an interstitial ad when one is ready. Scroll events share the fields
 * last, control and isLoading to decide the button's visibility and to hold back a new page
 * request while one is pending. The tapped index sits in a static field so onStart can scroll back
 * to it, and onStart and onStop register and unregister a Wi-Fi state receiver as a pair.
 */
package com.dradaza.ultra.ui_bottom.three_d;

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

public class Three_d extends Fragment {

    /**
     * Static, so the loaded items outlive this fragment's view and instance; the first query in
     * onCreateView is skipped whenever the list is non-empty, and getImages appends to it in
     * place.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    public RecyclerView recyclerView;

    ProgressBar progressBar;

    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    GridLayoutManager layoutManager;
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * First visible adapter position seen at the previous scroll event; comparing the current
     * position against it tells whether the user is scrolling up or down.
     */
    int last = 0;
    /**
     * Set true when the button is shown and false when it is hidden, so each show or hide happens
     * once per change of scroll direction rather than on every scroll event.
     */
    boolean control = true;
    /**
     * True while a page request from getImages is pending; the scroll listener checks it before
     * asking for another page, and success or cancellation clears it.
     */
    boolean isLoading = false;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference  = FirebaseStorage.getInstance().getReference();
    /**
     * Index of the last tapped item, static so it survives this fragment being recreated; onStart
     * scrolls back to it, and 0 means there is nothing to restore.
     */
    private static int position;
    /**
     * Registered in onStart and unregistered in onStop, so it receives broadcasts only while the
     * fragment is started.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_three_d, container, false);

        gettopbtn = view.findViewById(R.id.threed_top);
        refreshLayout = view.findViewById(R.id.threed_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_threed);

        progressBar  = view.findViewById(R.id.threed_progressbar);

        layoutManager  = new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);

        // set Space between recycler view items
        RecyclerView.ItemDecoration spaceDecoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(spaceDecoration);
        // to add Divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Queries only when nothing is cached. The else branch binds a new adapter over the
        // cached list.
        if (imageModels.isEmpty()) {

            databaseReference.child("images").child("3D").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // An empty result still falls through and creates an adapter over an empty
                    // list; the scroll listener's isEmpty check then keeps getImages, which reads
                    // the last element, from running.
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Replaces the static list rather than appending to it, so the adapter built
                    // below and every later page work on this new list.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ImageModel imageModel = snapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        }else {
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No new query is made here: Refresh_Data rebinds a fresh adapter over the cached
                // list and turns the spinner off again straight away.
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });

        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();


                if (!imageModels.isEmpty()) {
                    // Example: with 15 items, 6 attached children and the first visible at 9, 6 +
                    // 9 >= 15, so the end is reached and the next page is requested;
                    // pastVisibleItems >= 0 rejects the -1 returned when no item is laid out.
                    if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount && pastVisibleItems >= 0) {
                        getImages();
                    }
                }

                // Shows the button only while scrolling up, while it is hidden, and past position
                // 8. Example: moving from 21 to 20 with control false shows it and sets control
                // true, and the next downward move hides it through the check below.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    gettopbtn.setVisibility(View.VISIBLE);

                    // Replaces the listener set earlier, so a tap from this point on also hides
                    // the button after jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }

                // Hides the button on the first downward move after it was shown, and at any time
                // near the top (first visible below 8), clearing control so that a later upward
                // move can show it again.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Stored only after both checks, so the next event compares against this one.
                last = layoutManager.findFirstVisibleItemPosition();

            }
        });

        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Starts loading an interstitial now so that one may be ready by the first tap.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, final int position) {

                        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // With no active network the slider is not opened at all; only a snackbar
                        // is shown.
                        if (activeNetworkInfo == null) {
                            Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT)
                                    .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                    .show();
                        }else {

                            // Remembered so that onStart can scroll back to this item when the
                            // user returns.
                            Three_d.position = position;

                            AllWallpaper.ad_count += 1;
                            // for ad
                            if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                    mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            Intent intent = new Intent(getContext(), OnImageSlider.class);
                                            intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                            intent.putExtra("key", imageModels.get(position).getKey());
                                            intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                            intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                            intent.putExtra("category", imageModels.get(position).getCategory());
                                            // Sent 1-based alongside the list size; for example,
                                            // tapping index 2 sends 3.
                                            intent.putExtra("position", position + 1);
                                            intent.putExtra("size", imageModels.size());
                                            intent.putExtra("imagesize", imageModels.get(position).getSize());

                                            // Requests the next ad before leaving, so one can be
                                            // ready for a later tap.
                                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                        }
                                    });
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                intent.putExtra("key", imageModels.get(position).getKey());
                                intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                intent.putExtra("category", imageModels.get(position).getCategory());
                                intent.putExtra("position", position + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());

                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        }
                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );

        return view;
    }

    /**
     * Requests up to 15 entries ordered by key, starting at the key of the item at the adapter's
     * last position, so the reply repeats that item. Example: with keys k1..k15 loaded, the reply
     * is k15..k29, k15 is removed and all 15 are appended, leaving 29. The list must be non-empty,
     * because its last element is read.
     */
    private void getImages() {
        isLoading = true;
        databaseReference.child("images").child("3D").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() -1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A result with no new item leaves isLoading true, so no further page is
                        // requested for as long as this fragment lives.
                        if (dataSnapshot.getChildrenCount() > 1) {
                            // the page starts at the last loaded key, so drop the duplicate
                            imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                imageModels.add(snapshot.getValue(ImageModel.class));
                            }
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Clearing the flag on failure lets the next scroll to the end retry the
                        // same page.
                        isLoading = false;
                    }
                });
    }

    /**
     * Rebuilds the adapter from the already loaded static list without querying the database, then
     * ends the refresh spinner.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for Wi-Fi enable and disable broadcasts; this registration is paired with the
        // unregistration in onStop.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, intentFilter);
        // Skips the scroll when no item has been tapped yet; the position is shared by every
        // instance of this fragment.
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
