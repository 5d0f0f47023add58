/*
 * Shows one category as a three-column grid whose list lives in a static field, so reopening the
 * screen shows what was already loaded without a new query. The first read fetches up to 15 items;
 * scrolling to the end fetches the next page starting at the last key, and that page's first child
 * replaces the old last item. A tap checks connectivity, bumps AllWallpaper.ad_count and opens
 * OnImageSlider with the item's fields, after the interstitial closes if one is loaded. onStart
 * and onStop pair the Wi-Fi receiver registration, and onStart also scrolls back to the last
 * tapped row.
 */
package com.dradaza.ultra.ui_bottom.Abstract;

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

/**
 * Grid of wallpapers from the "images/Abstract" node, loaded 15 at a time by key and opened in
 * OnImageSlider on tap, with an interstitial ad shown first once one has loaded.
 */
public class AbstractFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Static, so every instance of this fragment shares one list; onCreateView skips the first
     * query whenever it is not empty.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    /**
     * Adapter position of the last tapped item, also static; onStart scrolls back to it, and 0
     * means there is nothing to restore.
     */
    private static int position;
    /**
     * First visible position from the previous onScrolled call, used to tell an upward scroll from
     * a downward one.
     */
    int last = 0;
    /**
     * True while the go-up button is counted as shown, so it is not set up again on every scroll
     * step until a downward scroll or a return near the top clears it.
     */
    boolean control = true;
    FloatingActionButton gettopbtn;
    HomeRecyclerAdapter homeRecyclerAdapter;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    /**
     * Keeps page requests from overlapping; getImages sets it, and an arriving page or a failed
     * read clears it.
     */
    boolean isLoading = false;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    SwipeRefreshLayout refreshLayout;
    private InterstitialAd mInterstitialAd;
    /**
     * Receives Wi-Fi state broadcasts only between onStart and onStop.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_abstract, container, false);
        gettopbtn = root.findViewById(R.id.abstract_top);
        refreshLayout = root.findViewById(R.id.abstract_refreshlayout);
        recyclerView = root.findViewById(R.id.gridview_abstract);
        progressBar = root.findViewById(R.id.abstract_progressbar);
        // Three columns, the same count passed to RecyclerViewMargin below.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);


        // Only an empty list starts the first query; a list kept from an earlier visit is bound as
        // it is.
        if (imageModels.isEmpty()) {
            // Reads one page of up to 15 children once; the listener does not stay attached, so
            // later database changes do not reach the grid.
            databaseReference.child("images").child("Abstract").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // An empty node hides the spinner, and the code below still binds an adapter
                    // over an empty list.
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Replaces the static list, so this adapter, later instances and getImages all
                    // work on the new list.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot1.getValue(ImageModel.class);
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
        } else {
            progressBar.setVisibility(View.GONE);
            // the image list is static, but a new fragment instance has no adapter yet
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;

        }

        //swipe refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                Refresh_Data();
            }
        });
        //go up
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


                // An empty list has no last key for getImages to start from, and isLoading
                // prevents a second request while one is pending.
                if (!imageModels.isEmpty() && !isLoading) {
                    // Fires when the last adapter position is on screen, e.g. 15 items with 9
                    // visible from position 6 gives 6 + 9 = 15 >= 15; the second test rules out
                    // -1, which is returned when no item is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        getImages();
                    }
                }
                //go up button
                if (layoutManager.findFirstVisibleItemPosition() < last && !control) {
                    if (layoutManager.findFirstVisibleItemPosition() > 8) {
                        gettopbtn.setVisibility(View.VISIBLE);
                        // This listener also hides the button after the jump to the top, replacing
                        // the plain listener set earlier.
                        gettopbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                recyclerView.scrollToPosition(0);
                                gettopbtn.setVisibility(View.GONE);
                            }
                        });
                        control = true;
                    }

                }
                // && binds before ||, so being within the first 8 positions hides the button on
                // its own; otherwise only a downward scroll while control is true hides it, e.g.
                // first 12, last 10, control true, and control is then reset.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                    //dont show go up button
                }
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // One interstitial is loaded per view up front, and it is loaded again only after one has
        // been shown and closed.
        mInterstitialAd = new InterstitialAd(getContext());
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Load ads into Interstitial Ads

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int i) {

                // getActiveNetworkInfo returns null when there is no default network, and only
                // that case counts as offline.
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    // notify user they are offline
                    Snackbar snackbar = Snackbar
                            .make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT);
                    snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();
                } else {
                    // Stored before the ad or the slider opens, so onStart scrolls back to this
                    // row on return.
                    position = i;
                    // Increments the shared counter on every online tap, whether or not an ad is
                    // then shown.
                    AllWallpaper.ad_count = AllWallpaper.ad_count + 1;
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The listener is set after show(), and onAdClosed opens the slider, so
                        // the slider starts only once the ad is dismissed.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                // imageModels is read when the ad closes rather than at the tap,
                                // so the extras come from the static list as it stands at that
                                // moment.
                                intent.putExtra("imageurl", imageModels.get(i).getImageurl());
                                intent.putExtra("key", imageModels.get(i).getKey());
                                intent.putExtra("downloads", imageModels.get(i).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(i).getHasadv());
                                intent.putExtra("category", imageModels.get(i).getCategory());
                                // position is passed 1-based, and size is the number of items
                                // loaded so far, not the node's total.
                                intent.putExtra("position", i + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(i).getSize());
                                // Loads the next interstitial before leaving, so a later tap can
                                // show one again.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                            }
                        });
                    } else {
                        // Without a loaded ad the same extras are sent at once, and no new ad is
                        // requested here.
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl", imageModels.get(i).getImageurl());
                        intent.putExtra("key", imageModels.get(i).getKey());
                        intent.putExtra("downloads", imageModels.get(i).getDownloads());
                        intent.putExtra("hasadv", imageModels.get(i).getHasadv());
                        intent.putExtra("category", imageModels.get(i).getCategory());
                        intent.putExtra("position", i + 1);
                        intent.putExtra("size", imageModels.size());
                        intent.putExtra("imagesize", imageModels.get(i).getSize());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        return root;
    }


    private void getImages() {
        isLoading = true;
        // The last loaded item's key starts the next page; startAt is inclusive, so with k1..k15
        // loaded the query returns k15..k29.
        String key = imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey();
        databaseReference.child("images").child("Abstract").orderByKey().limitToFirst(15).startAt(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A result with no new item leaves isLoading true, so no further page is requested
                // until the view is rebuilt.
                if (snapshot.getChildrenCount() > 1) {
                    // Drops the old copy of the start item so the copy in the page takes its
                    // place, and k1..k15 plus k15..k29 becomes k1..k29.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot1 : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

                // Clearing the flag on failure lets the next scroll to the end request the same
                // page again.
                isLoading = false;
            }
        });
    }

    /**
     * Only rebinds a new adapter to the current static list; no database read is made, so items
     * added on the server do not show up here.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);


    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unregisters this receiver, and the two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        final IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);
        // position is static, so a new instance also scrolls to the row tapped in an earlier one;
        // a tap on the first row leaves 0, which restores nothing.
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
