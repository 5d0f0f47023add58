/*
 * Shows the Anime image category from the Firebase Realtime Database as a three-column grid that
 * loads 15 entries at a time and pages forward by key as the user nears the end. The fetched
 * entries live in a static list shared by every instance of the fragment, so a recreated view
 * reuses them instead of querying again. Scrolling drives both paging and a floating scroll-to-top
 * button. Tapping a cell opens the image slider with that entry's details, after an interstitial
 * ad when one is loaded. The last tapped position is restored when the fragment starts again.
 */
package com.dradaza.ultra.ui_bottom.Anime;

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
import com.google.firebase.database.Query;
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

public class AnimeFragment extends Fragment {
    FloatingActionButton gettopbtn;

    SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * Static, so it outlives the fragment's view and instances; onCreateView only queries the
     * database while it is empty, and getImages appends to it in place.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * First visible grid position seen by the previous onScrolled call, compared against the
     * current one to tell the scroll direction.
     */
    int last = 0;
    /**
     * True once an upward scroll has shown the scroll-to-top button; it blocks showing it again
     * until a downward scroll or a return near the top clears it.
     */
    boolean control = true;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference= FirebaseStorage.getInstance().getReference();
    GridLayoutManager layoutManager;
    private InterstitialAd mInterstitialAd;

    /**
     * Static tapped item index, kept across fragment instances so onStart can scroll back to it; 0
     * means there is nothing to restore.
     */
    private static int position;
    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime, container, false);
        gettopbtn = view.findViewById(R.id.anime_top);
        refreshLayout = view.findViewById(R.id.anime_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_anime);
        progressBar = view.findViewById(R.id.anime_progressbar);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        final RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Only a creation that finds the shared list empty hits the database; later views reuse
        // the cached list.
        if (imageModels.isEmpty()) {

            databaseReference.child("images").child("Anime").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Replaces the static list with a fresh one, so the adapter built next is
                    // given exactly these entries and the paging code works on them.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ImageModel imageModel = snapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    // Clearing the flag lets the scroll listener start paging once the first page
                    // is shown.
                    isLoading = false;
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            // An adapter kept by this fragment instance is reused; only a new instance needs one
            // built over the cached list.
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
                // Refreshing rebinds the current list rather than fetching it again.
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
                // An empty list has no last key for getImages to start from.
                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        // Fires when the last loaded item is on screen: with 15 items and 9
                        // visible starting at position 6, 9 + 6 = 15 reaches the total and another
                        // page is requested. findFirstVisibleItemPosition returns -1 when nothing
                        // is laid out, which the second check excludes.
                        if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount)
                                && (firstVisibleItemPosition >= 0)) {
                            getImages();
                        }
                    }
                }
                // An upward scroll past position 8 shows the button once per upward run; moving
                // from 20 to 18 with control false shows it and sets control to true.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control) {
                    if (layoutManager.findFirstVisibleItemPosition() > 8) {
                        gettopbtn.setVisibility(View.VISIBLE);
                        // Replaces the listener set in onCreateView so that jumping to the top
                        // also hides the button.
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
                // Because && binds before ||, this hides the button either on a downward scroll
                // after it was shown, such as 18 to 19 with control true, or whenever the first
                // visible item is below 8, and in both cases clears control. Position 8 itself
                // neither shows the button nor hides it by the near-top rule.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Saved after both checks so the next call compares against this frame.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });
        // The interstitial is requested up front so it may be ready by the first tap; it is
        // requested again each time one is closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int itemPosition) {
                        ConnectivityManager connMgr = (ConnectivityManager)
                                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        // getActiveNetworkInfo returns null when no network is active; the tap
                        // then only shows a message and leaves position unchanged.
                        if (networkInfo == null) {
                            Snackbar snackbar;
                            snackbar = Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT)
                                    .setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
                            snackbar.show();
                        } else {
                            position = itemPosition;
                            // Shared counter in AllWallpaper, bumped on every tap that passes the
                            // network check, whether or not an ad is shown.
                            AllWallpaper.ad_count++;
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        // The slider opens only after the ad closes, reading the
                                        // entry at the tapped index from the shared list as it is
                                        // at that moment.
                                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                                        intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                                        intent.putExtra("key", imageModels.get(itemPosition).getKey());
                                        intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                                        intent.putExtra("hasadv", imageModels.get(itemPosition).getHasadv());
                                        intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                                        // Sent 1-based, alongside the total list size.
                                        intent.putExtra("position", itemPosition + 1);
                                        intent.putExtra("size", imageModels.size());
                                        intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
                                        // Requests a new ad to replace the one just shown, so a
                                        // later tap can show another.
                                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                    }
                                });
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                // With no ad ready, the same extras are sent and the slider opens
                                // at once.
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                                intent.putExtra("key", imageModels.get(itemPosition).getKey());
                                intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(itemPosition).getHasadv());
                                intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                                intent.putExtra("position", itemPosition+ 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }

                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int itemPosition) {

                    }

                }));
        return view;

    }

    /**
     * Set before a page request and cleared once a page arrives or the query is cancelled, so
     * repeated onScrolled calls near the end don't start overlapping queries.
     */
    boolean isLoading = false;

    /**
     * Fetches the next page by ordering on key and starting at the key of the last loaded entry.
     * It finds that entry at index adapter count minus one, so it relies on the adapter's count
     * equalling the list size.
     */
    private void getImages() {
        isLoading = true;
        DatabaseReference reference = databaseReference.child("images").child("Anime");
        final Query query = reference.orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A single child means only the repeated last entry came back, so there is nothing
                // new to show. With 15 loaded and 15 returned (the repeat plus 14 new), removing
                // index 14 and appending all results gives 29 entries with no duplicate.
                if (dataSnapshot.getChildrenCount() > 1) {
                    // startAt is inclusive, so the last item comes back again
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ImageModel imagemodel = snapshot.getValue(ImageModel.class);
                        imageModels.add(imagemodel);
                    }
                    // notifyDataSetChanged makes the grid redraw from the grown list.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                isLoading = false;

            }
        });
    }

    /**
     * Rebuilds the adapter over the cached list without querying Firebase, then stops the
     * pull-to-refresh spinner that onRefresh started.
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
        // Registered here and unregistered in onStop, so each start has a matching stop for the
        // receiver.
        getActivity().registerReceiver(receiver, filter);
        // Brings the grid back to the last tapped item when returning from the slider; position 0
        // needs no scroll.
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on onStart having registered it first.
        getActivity().unregisterReceiver(receiver);
    }
}
