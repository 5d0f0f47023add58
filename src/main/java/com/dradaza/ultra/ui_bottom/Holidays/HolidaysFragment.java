/*
 * Shows the children of the "images/Holidays" node in the Firebase Realtime Database as a
 * three-column grid, loading up to 15 at a time. onCreateView fetches the first page only when the
 * static imageModels list is empty, and otherwise reuses that list. Scrolling to the end calls
 * getImages, which asks for the next page by key. The isLoading flag allows only one page request
 * at a time, and the last and control fields decide when a scroll-to-top button shows. Tapping a
 * tile opens OnImageSlider with that item's fields, after an interstitial ad if one is loaded.
 * onStart scrolls back to the last tapped position.
 */
package com.dradaza.ultra.ui_bottom.Holidays;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

public class HolidaysFragment extends Fragment {
    /**
     * Static, so the loaded items outlive this fragment's view and instance and are shared by
     * every instance; onCreateView skips the first query when the list already holds items.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    public RecyclerView recyclerView;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * Index of the last tapped item, kept static so onStart can scroll a newly created view back
     * to it; zero leads to no scroll.
     */
    private static int position;
    /**
     * First visible position from the previous scroll callback; comparing it with the current one
     * tells an upward scroll from a downward one.
     */
    int last = 0;
    /**
     * True once the scroll-to-top button has been shown, and also at start. It must be false for
     * the button to be shown on an upward scroll, and it is reset by a downward scroll or a return
     * near the top.
     */
    boolean control = true;
    GridLayoutManager layoutManager;
    DatabaseReference databaseReference;
    StorageReference storageReference;
    /**
     * Set while a page request is pending so onScrolled does not send another; each callback that
     * ends a load clears it again.
     */
    boolean isLoading = false;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    private InterstitialAd mInterstitialAd;

    /**
     * Database and storage roots are taken at construction, before any view exists.
     */
    public HolidaysFragment() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holidays, container, false);
        gettopbtn = view.findViewById(R.id.holidays_top);
        refreshLayout = view.findViewById(R.id.holidays_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_holidays);
        progressBar = view.findViewById(R.id.holidays_progressbar);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Only the first page is fetched here; later pages come from getImages as the user
        // scrolls.
        if (imageModels.isEmpty()) {
            databaseReference
                    .child("images")
                    .child("Holidays")
                    .limitToFirst(15)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // An empty node still gets an adapter over the empty list below, so
                            // the grid is simply blank.
                            if (!snapshot.hasChildren()) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // A new list replaces the static one, so items left from an earlier
                            // fetch are not kept.
                            imageModels = new ArrayList<>();
                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                ImageModel model = dataSnapshot.getValue(ImageModel.class);
                                imageModels.add(model);
                            }
                            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setAdapter(homeRecyclerAdapter);
                            isLoading = false;
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            progressBar.setVisibility(View.GONE);
                            // The toast uses the RecyclerView's context.
                            Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            isLoading = false;
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
            // The image list is static and may outlive the adapter of an earlier instance
            if (homeRecyclerAdapter == null) {
                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            }
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }
        // A pull to refresh only rebuilds the adapter over the list already in memory; it sends no
        // query.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        // A page is requested once the last visible item reaches the end: with 15
                        // items and 12 children shown from position 3, 12 + 3 = 15 >= 15.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // A first visible position of -1 means nothing is laid out yet, so no
                            // page is requested.
                            if (pastVisiblesItems >= 0) {
                                getImages();
                            }
                        }
                    }
                }

                // On an upward scroll past position 8, with control false, the button appears and
                // control turns true so this block runs only once until it is reset; the new click
                // listener also hides the button after jumping to the top.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control) {
                    if (layoutManager.findFirstVisibleItemPosition() > 8) {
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
                }
                // A downward scroll while control is true hides the button; otherwise a first
                // visible position below 8 hides it. Both reset control to false. Example:
                // scrolling up from 20 to 18 shows the button, and the next scroll down to 19
                // hides it.
                if (layoutManager.findFirstVisibleItemPosition() > last && control) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                } else if (layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Saved for the next callback's direction test.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });
        // The ad is requested once per view and is loaded again only after a shown ad is closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A null active network means there is no connection, and the tap only shows a
                // snackbar.
                ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager.getActiveNetworkInfo() == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT)
                            .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE)
                            .show();
                    return;
                }
                // Stored before the ad or the new activity starts, so onStart can scroll back when
                // the user returns.
                HolidaysFragment.position = position;
                // Increments the shared counter on every tap made with a connection, whichever
                // branch follows.
                AllWallpaper.ad_count++;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    // The listener is set after show(), and it builds the intent only once the ad
                    // is dismissed. It also starts loading the next ad so a later tap can show
                    // one.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent(getContext(), OnImageSlider.class);
                            intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                            intent.putExtra("key", imageModels.get(position).getKey());
                            intent.putExtra("downloads", imageModels.get(position).getDownloads());
                            intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                            intent.putExtra("category", imageModels.get(position).getCategory());
                            // Sent as a 1-based position together with the current list size, so
                            // tapping index 0 of 30 items sends 1 and 30.
                            intent.putExtra("position", position + 1);
                            intent.putExtra("size", imageModels.size());
                            intent.putExtra("imagesize", imageModels.get(position).getSize());
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                        }
                    });

                } else {
                    // With no ad ready, the slider opens at once with the same extras as the ad
                    // path.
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

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        return view;
    }

    /**
     * Requests the next page in key order, starting at the key of the item at adapter count minus
     * 1. The adapter wraps imageModels, so that is the last loaded item. With 15 loaded items and
     * last key K, the query returns K plus up to 14 newer items, so the list grows by up to 14.
     */
    private void getImages() {
        isLoading = true;
        databaseReference.child("images").child("Holidays")
                .orderByKey()
                .limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A result with no new item leaves isLoading true, so no further page is
                        // requested during this view.
                        if (snapshot.getChildrenCount() > 1) {
                            // startAt includes the last loaded item, so drop it before appending
                            imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                            // Items are appended in the key order of the snapshot, after the
                            // removed duplicate.
                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                imageModels.add(dataSnapshot.getValue(ImageModel.class));
                            }
                            // A full rebind follows, since items were both removed and added.
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Clearing the flag here lets the next scroll retry the same page.
                        isLoading = false;
                    }
                });
    }

    private void Refresh_Data() {
        // A new adapter over the same static list also resets the scroll position.
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver listens for Wi-Fi state broadcasts from onStart until onStop, so each
        // register call is matched by one unregister call.
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver, filter);
        // A stored position of zero, either no tap yet or the first item, needs no scroll.
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver that onStart registered.
        getActivity().unregisterReceiver(receiver);
    }
}
