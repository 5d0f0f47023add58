/*
 * Shows a three-column grid of wallpapers from the database path images/Masks. It loads the first
 * 15 entries, then pages of up to 15 more when scrolling reaches the end. The list is static and
 * survives view recreation, so a non-empty list is shown again without a query, and each adapter
 * is built over that list. Scroll callbacks drive both paging and a back-to-top button that
 * follows the scroll direction. A tap with an active network opens the image slider for that item,
 * after an interstitial ad if one is loaded.
 */
package com.dradaza.ultra.ui_bottom.Masks;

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

public class MasksFragment extends Fragment {
    /**
     * Static, so loaded items outlive this instance; onCreateView reads the database only while it
     * is empty, and getImages grows it in place.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    public RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Previous first visible position; compared with the current one to detect scroll direction.
     */
    int last = 0;
    /**
     * Back-to-top toggle: false permits showing on an upward scroll past position 8, true permits
     * hiding on a downward scroll.
     */
    boolean control = true;
    /**
     * True while a page query is pending, so further end-of-grid scroll callbacks don't issue
     * duplicates.
     */
    boolean isLoading = false;
    HomeRecyclerAdapter homeRecyclerAdapter;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton gettopbtn;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    ProgressBar progressBar;
    private InterstitialAd mInterstitialAd;
    /**
     * Registered in onStart and unregistered in onStop; unregistering without a prior registration
     * throws, so the pair must stay balanced.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    public MasksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_masks, container, false);
        gettopbtn = view.findViewById(R.id.masks_top);
        refreshLayout = view.findViewById(R.id.masks_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_masks);
        progressBar = view.findViewById(R.id.masks_progressbar);
        // Three columns; the paging and button checks below work in item positions, not rows.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A filled list means data was loaded earlier, so it is displayed directly without a
        // query.
        if (imageModels.isEmpty()) {
            // Single read of the first 15 children; getImages handles every later page.
            databaseReference.child("images").child("Masks").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A new list object replaces the old one, and the adapter created below is
                    // built over it.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshotChild.getValue(ImageModel.class);
                        imageModels.add(imageModel);

                    }


                    // Built once the loop ends, holding the whole first page; an empty result
                    // yields an empty grid.
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressBar.setVisibility(View.GONE);
                    // Shows the database error text to the user; no adapter is attached.
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            // A new fragment instance finds the static list filled but its own adapter null, and
            // creates one here.
            if (homeRecyclerAdapter == null) {
                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            }
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Refresh_Data does not query again; it rebuilds the adapter over the current list
                // and stops the spinner.
                Refresh_Data();

            }
        });
        // Initial handler only scrolls; the scroll listener later swaps in one that also hides the
        // button.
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
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // getImages reads the item at count minus one, so paging is skipped while the list
                // is empty.
                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        // Example: 15 items, 12 attached children and first visible 3 give 12 + 3
                        // = 15 >= 15, so another page is fetched.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                            // Excludes -1, which findFirstVisibleItemPosition returns when no item
                            // is displayed.
                            if (firstVisibleItemPosition >= 0) {
                                getImages();

                            }
                        }
                    }
                }
                // Upward scroll: the first visible position is lower than on the previous
                // callback.
                if (layoutManager.findFirstVisibleItemPosition() < last) {
                    // Shows the button once per upward run, and only after position 8, past the
                    // first three rows.
                    if (!control && layoutManager.findFirstVisibleItemPosition() > 8) {
                        gettopbtn.setVisibility(View.VISIBLE);
                        // Swaps in a handler that hides the button after jumping to the top.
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
                // Hides when scrolling down after the button was shown, and whenever the first
                // visible item is below 8. Example: last 12, now 15 with control true hides it and
                // sets control false; moving up to 13 shows it again. Position 8 itself triggers
                // neither branch.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control)
                        || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Saved after both checks so the next callback compares against it.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });

        //interstitial ads

        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Starts loading an ad ahead of the first tap.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                // Only checks for some active network; with none, a Snackbar is shown and the
                // slider does not open.
                ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();
                } else {
                    // Stored statically so onStart can scroll back to this item on return.
                    MasksFragment.position = position;
                    // Incremented for every tap past the network check, whether or not an ad is
                    // then shown.
                    AllWallpaper.ad_count++;
                    if (mInterstitialAd.isLoaded()) {
                        // The slider is started from the close callback below, so it opens only
                        // after the ad is dismissed.
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            public void onAdClosed() {
                                Intent slideractivity = new Intent(getContext(), OnImageSlider.class);

                                // position is the tapped index captured from onItemClick.
                                slideractivity.putExtra("imageurl", imageModels.get(position).getImageurl());
                                slideractivity.putExtra("key", imageModels.get(position).getKey());
                                slideractivity.putExtra("downloads", imageModels.get(position).getDownloads());
                                slideractivity.putExtra("hasadv", imageModels.get(position).getHasadv());
                                slideractivity.putExtra("category", imageModels.get(position).getCategory());
                                // The slider receives a one-based position, so index 4 sends 5,
                                // and size is the full list count, such as 15 after the first
                                // page.
                                slideractivity.putExtra("position", position + 1);
                                slideractivity.putExtra("size", imageModels.size());
                                slideractivity.putExtra("imagesize", imageModels.get(position).getSize());


                                // Load the next interstitial.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(slideractivity);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });

                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        // Sends the same extras as the ad path, at once, because no ad is loaded.
                        Intent slideractivity = new Intent(getContext(), OnImageSlider.class);

                        slideractivity.putExtra("imageurl", imageModels.get(position).getImageurl());
                        slideractivity.putExtra("key", imageModels.get(position).getKey());
                        slideractivity.putExtra("downloads", imageModels.get(position).getDownloads());
                        slideractivity.putExtra("hasadv", imageModels.get(position).getHasadv());
                        slideractivity.putExtra("category", imageModels.get(position).getCategory());
                        slideractivity.putExtra("position", position + 1);
                        slideractivity.putExtra("size", imageModels.size());
                        slideractivity.putExtra("imagesize", imageModels.get(position).getSize());


                        startActivity(slideractivity);
                        // Sets the slide animation for the activity just started.
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                    }
                }

            }

            // Long presses do nothing.
            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));


        return view;
    }

    /**
     * Requests the next page by key, starting at the current last item's key, which makes that
     * item the first result. It needs a non-empty list and an existing adapter, whose count minus
     * one gives the last index. Example: 15 loaded asks for up to 15 keys from the 15th, returning
     * it plus up to 14 new ones, for up to 29 items after the removal.
     */
    private void getImages() {
        isLoading = true;
        databaseReference.child("images").child("Masks").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // One child is just the item already shown; more than one means there are new
                // items.
                if (dataSnapshot.getChildrenCount() > 1) {
                    // Drops that last item before appending, since the result brings it back;
                    // without this it would appear twice. A result with no new item leaves the list
                    // and isLoading unchanged.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshotChild.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    // Redraws the whole grid from the list just updated in place.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Resets the flag so scrolling can trigger another attempt.
                isLoading = false;
            }
        });

    }

    /**
     * Last tapped index, shared by every instance of this fragment and used by onStart to restore
     * the scroll.
     */
    private static int position;

    /**
     * Swaps in a fresh adapter over the current list and ends the spinner immediately; the
     * database is not read.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Receives Wi-Fi state changes while the fragment is started. Index 0 is both the default and
     * the top, so it needs no scroll.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, intentFilter);
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        // Undoes the registration made in onStart.
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
