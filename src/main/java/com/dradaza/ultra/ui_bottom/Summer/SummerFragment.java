/*
 * Shows the "Summer" wallpaper category from the Firebase Realtime Database in a three-column
 * grid, paging through images/Summer 15 entries at a time as the user reaches the end of the list.
 * Tapping an image checks connectivity, shows an interstitial ad when one is ready, and then opens
 * OnImageSlider with that image's details. The fetched list and the last tapped position are
 * static fields, so a recreated view reuses the cached images without a new query and scrolls back
 * to where the user left off.
 */
package com.dradaza.ultra.ui_bottom.Summer;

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
import androidx.annotation.Nullable;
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

public class SummerFragment extends Fragment {

    public RecyclerView recyclerView;
    HomeRecyclerAdapter homeRecyclerAdapter;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    /**
     * Static list shared by every SummerFragment instance; its contents outlive the view, and
     * emptiness is the only condition that triggers the initial database read.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    GridLayoutManager layoutManager;
    /**
     * Previous first visible position, kept between onScrolled calls to detect scroll direction.
     */
    int last = 0;
    /**
     * True after the back-to-top button was shown, false after it was hidden; it keeps each branch
     * in onScrolled from firing repeatedly for the same direction.
     */
    boolean control = true;
    /**
     * Guards against starting a second page request while one from getImages is still pending.
     */
    boolean isLoading = false;
    FloatingActionButton gettopbtn;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    /**
     * Static index of the image last opened; onStart scrolls back to it, and the value 0 is
     * treated as "nothing opened".
     */
    private static int position;
    private InterstitialAd mInterstitialAd;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_summer, container, false);

        gettopbtn = root.findViewById(R.id.summer_top);
        refreshLayout = root.findViewById(R.id.summer_refreshlayout);
        recyclerView = root.findViewById(R.id.gridview_summer);
        progressBar = root.findViewById(R.id.summer_progressbar);

        // Three columns, matching the span count passed to RecyclerViewMargin.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewMargin itemDecoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(itemDecoration);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A network read happens only while the static list is empty; a returning user gets the
        // cached images through the else branch.
        if (imageModels.isEmpty()) {
            // Single read of the first 15 children of images/Summer; getImages continues from the
            // key of the last item loaded here.
            databaseReference.child("images").child("Summer").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (!snapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A new list object replaces the static one, and the adapter built below is
                    // given this new instance.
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
                    // On failure the spinner is hidden and the database error message is shown in
                    // a Toast.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            // Cached path: no query is sent, so the spinner is hidden immediately and the stored
            // list is displayed.
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // No data is reloaded here; Refresh_Data rebinds the cached list and ends the
                // refresh indicator.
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
                // End-of-list test: with 30 items loaded, 6 views attached and the first visible
                // at 24, 24 + 6 = 30 >= 30, so another page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (!imageModels.isEmpty() && !isLoading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // A first-visible value of -1 means nothing is laid out yet; no page is
                        // requested then.
                        if (pastVisibleItems >= 0) {
                            // End of list
                            getImages();
                        }
                    }
                }
                // Shows the back-to-top button on an upward scroll past position 8, only if it was
                // hidden before.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the earlier listener with one that also hides the button once the
                    // grid jumps to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }


                // Because && binds tighter than ||, the button is hidden either on a downward
                // scroll after it was shown or whenever the first visible position is under 8;
                // position 8 itself leaves it unchanged.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }

                // Stored for comparison by the next onScrolled call.
                last = layoutManager.findFirstVisibleItemPosition();

            }

        });

        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // One ad is requested per view creation; the ad close handler requests the next.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int itemPosition) {

                // A null active network means no connection, and the tap only produces a Snackbar.
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetIfo = cm.getActiveNetworkInfo();

                if (activeNetIfo == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();

                } else {
                    // Remembered before any ad is shown so onStart can return the grid to this
                    // item.
                    position = itemPosition;
                    // AllWallpaper.ad_count is a counter shared across screens, increased on every
                    // connected tap regardless of whether an ad is ready.
                    AllWallpaper.ad_count++;

                    // With an ad ready, the slider is launched only after the ad is closed.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                                intent.putExtra("key", imageModels.get(itemPosition).getKey());
                                intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(itemPosition).getHasadv());
                                intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                                // The slider gets a 1-based position (index 0 becomes 1) and the
                                // current number of loaded images.
                                intent.putExtra("position", itemPosition + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
                                // Loads another ad so later taps can show one too.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }

                        });
                    } else {
                        // Ad not ready yet: the slider opens immediately with the same extras.
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                        intent.putExtra("key", imageModels.get(itemPosition).getKey());
                        intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                        intent.putExtra("hasadv", imageModels.get(itemPosition).getHasadv());
                        intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                        intent.putExtra("position", itemPosition + 1);
                        intent.putExtra("size", imageModels.size());
                        intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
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

    /**
     * Fetches the next page of up to 15 images, starting at the key of the last loaded item, and
     * appends it to the shared list.
     */
    private void getImages() {
        isLoading = true;
        // startAt includes its own key, so the first returned child is the item already last in
        // the list, followed by up to 14 newer ones.
        databaseReference.child("images").child("Summer").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A single child is just that repeated item, so there is nothing new to add.
                if (snapshot.getChildrenCount() > 1) {
                    // Drops the current last item because the page brings it back as its first
                    // child; for 30 loaded and 15 returned, 30 − 1 + 15 = 44.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    // Whole-data-set notification, because the removal and the appends change
                    // several positions at once.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // isLoading is reset only when the page has a new item. A result without one
                    // leaves it set.
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                isLoading = false;
            }
        });
    }

    /**
     * Rebinds a new adapter to the same static list and hides the refresh spinner; no database
     * query is made.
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
        // Paired with unregisterReceiver in onStop, so Wi-Fi state broadcasts reach the receiver
        // only while the fragment is started.
        getActivity().registerReceiver(receiver, filter);

        // Scrolls back to the image last opened by any SummerFragment, since position is static.
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must match the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }
}
