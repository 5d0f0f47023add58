/*
 * Shows the entries under images/All Wallpaper in a three-column RecyclerView. It loads up to 15
 * on first display and appends later pages by key as the user scrolls to the end. Loaded entries
 * live in the static imageModels list, so a recreated fragment reuses them instead of querying
 * again, and the static position lets onStart scroll back to the last tapped item. Tapping an item
 * while a network is active opens OnImageSlider with that entry's fields, after the interstitial
 * is closed if one is loaded. A floating button appears when scrolling back up past the first rows
 * and jumps to the top.
 */
package com.dradaza.ultra.ui_bottom.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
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
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

/**
 * Home tab showing all wallpapers in a three-column grid, paged from the "All Wallpaper" node 15
 * items at a time.
 */
public class AllWallpaper extends Fragment {


    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    /**
     * Static, so it survives fragment recreation. It holds the index of the last tapped item,
     * which onStart reads to restore the scroll; 0 means no scroll.
     */
    public static int position;
    /**
     * Static counter that starts at 10 and goes up once for each tap made while a network is
     * active.
     */
    public static int ad_count=10;
    /**
     * Static list shared by every instance of this fragment. It backs the adapter and also
     * supplies the slider extras; in this class it changes only by appends and by the swap of the
     * last entry in getImages.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    public static int IMGCount = 1;
    public GridView gridView;
    private InterstitialAd mInterstitialAd;
    public GridAdapter gridAdapter;
    public RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    HomeRecyclerAdapter homeRecyclerAdapter;
    View root;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton gettopbtn;
    int size;
    /**
     * last and control drive the scroll-to-top button together: last holds the first visible
     * position from the previous scroll event, and control records whether the button is currently
     * shown.
     */
    int last = 0;
    boolean control = true;

    final int ITEM_LOAD_COUNT = 50;
    /**
     * Counts the entries added by the initial load.
     */
    int ITEMTOTAL = 0;
    /**
     * isLoading stops page requests from overlapping. getImages sets it, and it is cleared when a
     * request completes with data or is cancelled.
     */
    boolean isLoading = false, isMAXDATA = false;
    String lastnode = "";
    long arraysize;

    @SuppressLint("CutPasteId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        root = inflater.inflate(R.layout.fragment_all_wallpaper, container, false);
        gettopbtn = root.findViewById(R.id.allwallpaper_top);
        refreshLayout = root.findViewById(R.id.allwallpaper_refreshlayout);
        recyclerView = root.findViewById(R.id.recyclerview_allwallpapers);
        progressBar = root.findViewById(R.id.allwallpaper_progressbar);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        // Sets the hardware acceleration flag on the host activity's window.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // A non-empty static list means an earlier instance already loaded data, so the adapter is
        // rebuilt from it without a database read.
        if (imageModels.isEmpty()) {


            // Reads the first page once: at most 15 children. If the node has no children, nothing
            // below runs, so the progress bar stays visible and no adapter is attached.
            databaseReference.child("images").child("All Wallpaper").limitToFirst(15).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            if (snapshot.hasChildren()) {


                                for (DataSnapshot ds : snapshot.getChildren()) {

                                    imageModels.add(ds.getValue(ImageModel.class));
                                    ITEMTOTAL++;

                                }

                                // The adapter exists only after data arrives, and paging relies on
                                // it because getImages reads homeRecyclerAdapter.getItemCount().
                                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                                recyclerView.setAdapter(homeRecyclerAdapter);
                                progressBar.setVisibility(View.GONE);
                                isLoading = false;

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                            Toast.makeText(root.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

        } else {



            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            progressBar.setVisibility(View.GONE);
            isLoading = false;


        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // refreshImages makes no query; it only rebuilds the adapter from imageModels and
                // stops the spinner.
                refreshImages();
            }
        });

        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This first handler only scrolls; onScrolled later replaces it with one that also
                // hides the button.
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
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!imageModels.isEmpty()) {
                    // Loads the next page once the last item is on screen. For example, 30 items
                    // with 12 attached children starting at position 18 gives 12 + 18 = 30 ≥ 30.
                    // The check pastVisibleItem ≥ 0 excludes NO_POSITION (−1), and the isEmpty
                    // check keeps getImages from indexing an empty list.
                    if (!isLoading && (visibleItemCount + pastVisibleItem) >= totalItemCount && pastVisibleItem >= 0) {
                        getImages();


                    }

                }

                // Scrolling up (first visible position below last) past position 8 while the
                // button is hidden shows it. For example, moving from 20 to 19 with control false
                // shows the button and sets control true.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition()>8){
                    gettopbtn.setVisibility(View.VISIBLE);
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control =true;
                }

                // Scrolling down while the button is shown, or reaching a first visible position
                // below 8, hides it. At exactly 8, neither branch changes the button.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition()<8){
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Stored for the comparison on the next scroll event.
                last= layoutManager.findFirstVisibleItemPosition();


            }
        });

        // One interstitial is created and loaded each time the view is created, and onAdClosed
        // reloads it after each close.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int itemPosition) {

                        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // A null active network info counts as offline: the tap then only shows a
                        // snackbar and leaves position and ad_count unchanged.
                        if (connectivityManager.getActiveNetworkInfo() == null) {

                            Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();

                        } else {

                            position = itemPosition;
                            ad_count++;
                            // When an ad is ready, the slider opens only after the user closes the
                            // ad; otherwise it opens at once with the same extras.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                mInterstitialAd.setAdListener(new AdListener(){
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                                        intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                                        intent.putExtra("key", imageModels.get(itemPosition).getKey());
                                        intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                                        intent.putExtra("hasadv",imageModels.get(itemPosition).getHasadv());
                                        intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                                        // The position is passed one-based, and size is the number
                                        // of entries loaded so far rather than the total in the
                                        // database.
                                        intent.putExtra("position", itemPosition + 1);
                                        intent.putExtra("size", imageModels.size());
                                        intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
                                        intent.putExtra("allwallpaper","All Wallpaper");
                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        // Requests the next interstitial before leaving, so a
                                        // later tap can show one.
                                        mInterstitialAd.loadAd(adRequest);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                                    }

                                });

                            } else {

                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(itemPosition).getImageurl());
                                intent.putExtra("key", imageModels.get(itemPosition).getKey());
                                intent.putExtra("downloads", imageModels.get(itemPosition).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(itemPosition).getHasadv());
                                intent.putExtra("category", imageModels.get(itemPosition).getCategory());
                                intent.putExtra("position", itemPosition + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(itemPosition).getSize());
                                intent.putExtra("allwallpaper", "All Wallpaper");
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                            }



                        }

                    }


                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }

        ));

        return root;
    }

    /**
     * Rebuilds the adapter over the current imageModels and ends the refresh indicator; it fetches
     * nothing new.
     */
    private void refreshImages() {

        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);

    }

    /**
     * Queries by key starting at the last loaded entry's key, and startAt includes that key. For
     * example, with k1..k15 loaded, the query returns k15..k29; k15 is removed from index 14 and
     * the 15 results are appended, giving 29 entries.
     */
    private void getImages() {
        isLoading = true;

        databaseReference.child("images").child("All Wallpaper")
                .orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // A result of one child or none holds nothing new. In that case nothing is
                        // appended and isLoading stays true, so onScrolled sends no further page
                        // requests.
                        if (snapshot.getChildrenCount() > 1) {
                            // the page starts at the last loaded key, so that item is dropped before appending
                            imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                            for (DataSnapshot ds : snapshot.getChildren()) {
                                imageModels.add(ds.getValue(ImageModel.class));
                            }
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Clears isLoading so the next scroll to the end tries again; the progress
                        // bar is left as it is.
                        isLoading = false;
                    }
                });

    }


    /* Check Internet state */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    public void onStart() {

        super.onStart();
        // Registered here and unregistered in onStop, so the receiver is held only while the
        // fragment is started. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver, intentFilter);
        // Because position is static, this scroll restore also applies to a newly created
        // fragment.
        if (position!=0){
            recyclerView.scrollToPosition(position);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
