/*
 * Shows a three-column grid of texture wallpapers read from the Firebase Realtime Database under
 * images/Textures, fifteen entries per query, and opens a tapped entry in OnImageSlider.
 * onCreateView builds the grid and loads the first page only when the static imageModels list is
 * empty. It also wires pull-to-refresh, a back-to-top button and scroll-driven paging, where
 * getImages appends the next page keyed from the last loaded item. Because imageModels and
 * position are static, the loaded list and the last tapped index outlive a recreated fragment, and
 * onStart scrolls back to that index. A Wi-Fi state receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.dradaza.ultra.ui_bottom.Textures;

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

public class TexturesFragment extends Fragment {
    /**
     * First visible position seen by the previous onScrolled call; comparing the current one
     * against it gives the scroll direction.
     */
    int last = 0;
    /**
     * Set to true when the back-to-top button is shown and false when it is hidden, so each show
     * or hide step fires once per change of direction.
     */
    boolean control = true;
    /**
     * Index of the last tapped item, shared by all instances; onStart restores it only when
     * non-zero, so a tap on item 0 is not restored.
     */
    private static int position;
    FloatingActionButton gettopbtn;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * Every loaded ImageModel in key order; as a static list it survives view recreation and
     * decides whether onCreateView queries again.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    private InterstitialAd mInterstitialAd;
    ProgressBar progressBar;
    /**
     * True while a page query from getImages is pending; it keeps the scroll listener from
     * starting a second one.
     */
    boolean isLoading = false;
    private wifiStateReceiver receiver = new wifiStateReceiver();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_textures, container, false);
        gettopbtn =  root.findViewById(R.id.textures_top);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.textures_refreshlayout);
        recyclerView = (RecyclerView) root.findViewById(R.id.gridview_textures);
        progressBar = (ProgressBar) root.findViewById(R.id.textures_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        int margin = 4;
        int columns = 3;
        RecyclerViewMargin decoration = new RecyclerViewMargin(margin, columns);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(divider);


        // A list already filled by an earlier instance is reused as is, with no query.
        if (imageModels.isEmpty()) {
            databaseReference.child("images").child("Textures").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // An empty result only hides the spinner; the adapter is still set with an
                    // empty list, so paging stays off and the next onCreateView queries again.
                    if (!snapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // The list is replaced, not appended to, so this first page always starts the
                    // collection.
                    imageModels = new ArrayList<>();
                    for(DataSnapshot postSnapshot: snapshot.getChildren()){
                        ImageModel model = postSnapshot.getValue(ImageModel.class);
                        imageModels.add(model);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh_Data does not query again; it only binds a new adapter to the list
                // already in memory.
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
                // Paging example: with 15 items loaded, first visible position 3 and 12 children
                // on screen, 12 + 3 = 15 >= 15, so the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (!imageModels.isEmpty()) {
                    // Only one page request runs at a time. isLoading is cleared only when a page
                    // with a new item arrives or the query is cancelled. A page without one
                    // therefore leaves it true, and no further pages are asked for.
                    if (!isLoading) {
                        if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                            // findFirstVisibleItemPosition returns -1 when no item is laid out,
                            // and this check skips paging in that case.
                            if (pastVisibleItem >= 0) {
                                getImages();
                            }
                        }
                    }
                }
                // Show the back-to-top button while scrolling up far enough, hide it when scrolling down or near the top
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition()>8) {
                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the listener set earlier with one that also hides the button after
                    // jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;
                }
                // Example: last 20, now 24 while the button is shown, so it hides. Any first
                // position below 8 always hides it. Since showing needs more than 8, at exactly 8
                // neither branch runs.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Must run after both checks so they compare against the previous call's position.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });
        // One interstitial is loaded per view creation and reloaded after each close, so a later
        // tap can show a fresh one.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the presence of an active network is checked; a tap with none shows a
                // Snackbar and opens nothing.
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    Snackbar.make(view,"Check Internet Connection", BaseTransientBottomBar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE).show();
                    return;
                }
                // Stored in the static field so onStart can scroll back here when the user
                // returns.
                TexturesFragment.position = position;
                // Increments the counter kept in AllWallpaper on every online tap; nothing in this
                // class reads it.
                AllWallpaper.ad_count++;
                // With an ad ready, the slider opens only after the ad is closed; setting the
                // listener right after show() still happens before any close event.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent intent = new Intent(getContext(), OnImageSlider.class);
                            // position here is the onItemClick parameter, not the static field.
                            // The extras pass the item's fields, a 1-based position and the count
                            // of items loaded so far.
                            intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                            intent.putExtra("key", imageModels.get(position).getKey());
                            intent.putExtra("downloads", imageModels.get(position).getDownloads());
                            intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                            intent.putExtra("category", imageModels.get(position).getCategory());
                            intent.putExtra("position", position + 1);
                            intent.putExtra("size", imageModels.size());
                            intent.putExtra("imagesize", imageModels.get(position).getSize());
                            // The next ad is requested before leaving, so the following tap may
                            // find it loaded.
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                        }
                    });
                } else {
                    // Without a loaded ad the slider opens at once with the same extras as the ad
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

        return root;
    }


    /**
     * Requests the page that follows the last loaded item and appends it to imageModels. It is
     * only called from the scroll listener, which has already checked that the list is not empty.
     */
    private void getImages() {
        isLoading = true;
        // startAt is inclusive, so with orderByKey a 15-entry page holds the last loaded item
        // again plus up to 14 new ones. The adapter's item count minus one is used as the last
        // index of imageModels.
        databaseReference.child("images").child("Textures").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount()-1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A count of 1 means only the repeated item came back, so nothing new exists past
                // it and the list is left unchanged.
                if (snapshot.getChildrenCount() > 1) {
                    // The page starts at the last loaded key, so that item is dropped before appending
                    imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                    for (DataSnapshot child : snapshot.getChildren()) {
                        imageModels.add(child.getValue(ImageModel.class));
                    }
                    // notifyDataSetChanged rebinds the whole grid, since the repeated item was
                    // removed and new ones were added.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Clearing the flag on failure lets a later scroll ask for the same page again.
                isLoading = false;
            }
        });
    }


    /**
     * Builds a new adapter over the existing list and stops the refresh spinner; no network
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
        // The receiver listens for Wi-Fi state changes while the fragment is started; the matching
        // unregister is in onStop.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);
        // Jumps to the item tapped before leaving, which must still be within the loaded list.
        if (position!= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
