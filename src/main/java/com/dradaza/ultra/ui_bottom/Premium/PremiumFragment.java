/*
 * Shows the "Premium Wallpaper" images from Firebase Realtime Database in a three-column grid,
 * loading 15 at a time and fetching the next page when the user scrolls to the end. The list lives
 * in a static field, so a recreated fragment reuses images already loaded instead of querying
 * again. Tapping an image checks for a network, may show an interstitial ad first, then opens
 * OnImageSlider with that image's fields. The tapped index is kept statically and scrolled back to
 * in onStart. A floating button that jumps to the top appears only while scrolling upward far down
 * the grid, and a Wi-Fi state receiver is registered between onStart and onStop.
 */
package com.dradaza.ultra.ui_bottom.Premium;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class  PremiumFragment extends Fragment {

    public RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    /**
     * First visible position seen at the previous scroll event, compared with the current one to
     * tell the scroll direction.
     */
    int last=0;
    GridLayoutManager layoutManager;
    FloatingActionButton gettopbtn;
    /**
     * True once the top button has been shown, false once it has been hidden; each branch in
     * onScrolled fires only when the flag is in the opposite state, so the button is not toggled
     * on every scroll event.
     */
    boolean control = true;
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * Guards getImages so that scroll events arriving while a page request is pending do not start
     * duplicate requests.
     */
    boolean isLoading=false;
    /**
     * Index of the last tapped image; static so it outlives this fragment instance and onStart can
     * restore the scroll.
     */
    private static int position;
    private static int ad_count = 4;

    /**
     * Shared across instances; the adapter holds this same list and getImages indexes it by the
     * adapter's item count, so both must stay the same length.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_premium,container,false);
        gettopbtn = rootview.findViewById(R.id.premium_top);
        refreshLayout = rootview.findViewById(R.id.premium_refreshlayout);
        recyclerView = rootview.findViewById(R.id.gridview_premium);
        progressBar = rootview.findViewById(R.id.premium_progressbar);
        // Sets the hardware acceleration flag on the whole host activity window, not only on this
        // fragment's views.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin rvm = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(rvm);
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(decoration);

        // A non-empty list means images from an earlier instance are still in memory, so they are
        // bound directly with no query.
        if (imageModels.isEmpty()) {
            databaseReference.child("images").child("Premium Wallpaper").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // With an empty result the bar is hidden here, and an adapter over the empty
                    // list is still set below.
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Reassigns the static list rather than clearing it, and the new adapter is
                    // built on this new list.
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
                    isLoading=false;
                }

            });
        } else {
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            progressBar.setVisibility(View.GONE);
            isLoading=false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Refresh_Data rebinds the current list only; it does not query the database
                // again.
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
                int visibleitemcount = layoutManager.getChildCount();
                int totalitemcount = layoutManager.getItemCount();
                // This is -1 (RecyclerView.NO_POSITION) when nothing is laid out, which the check
                // below filters out.
                int pastvisibleitems = layoutManager.findFirstVisibleItemPosition();
                if (!imageModels.isEmpty()) {
                    if (!isLoading)
                        if ((visibleitemcount + pastvisibleitems) >= totalitemcount) {
                            if (pastvisibleitems >= 0) {
                                getImages();
                            }
                        }
                }
                // Shown only when scrolling up (first visible below last), while the flag says
                // hidden, and past position 8; this also replaces the earlier click listener with
                // one that hides the button after jumping.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    gettopbtn.setVisibility(View.VISIBLE);
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }
                // && binds before ||, so the button is hidden either when scrolling down while
                // shown, or whenever the first visible position is below 8, in either direction.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;

                }
                // Updated after both checks so the next event compares against this one.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // Loaded once per view creation and reloaded after each closed ad in onAdClosed, so a
        // later tap can show another.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // With no active network only a Snackbar appears: no ad, no counter change, no
                // navigation.
                if (activeNetwork == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();
                } else {
                    PremiumFragment.position = position;
                    AllWallpaper.ad_count++;
                    // If the ad is ready, the slider opens only after the ad is closed; otherwise
                    // it opens at once with the same extras.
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
                                // One-based index for the slider, sent alongside the total number
                                // of images loaded so far as size.
                                intent.putExtra("position", position + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());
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

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        return rootview;
    }

    private void getImages() {
        isLoading = true;
        // Needs at least one page loaded: reads the key of the last item and, ordered by key, asks
        // for 15 children starting at that key, inclusive.
        databaseReference.child("images").child("Premium Wallpaper").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A result with no new item leaves isLoading true, so no further page requests are
                // made after the end is reached.
                if (dataSnapshot.getChildrenCount() > 1) {
                    // startAt includes the last loaded item, so drop it before appending the page
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Clears the guard so a later scroll can retry after an error.
                isLoading = false;
            }
        });
    }

    private void Refresh_Data() {
        // A new adapter over the same list rebinds every visible item, then the refresh spinner is
        // stopped.
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver, filter);
        // 0 is treated as no saved position, since the grid already starts at the top.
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
