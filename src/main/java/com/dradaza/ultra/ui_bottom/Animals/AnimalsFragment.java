/*
 * Shows the "Animal" images from the Firebase Realtime Database in a three-column grid, 15 at a
 * time, and loads the next page when scrolling reaches the end. onCreateView queries the database
 * only when the static imageModels list is empty, so a recreated fragment reuses the list already
 * loaded. getImages appends later pages keyed from the list's last item, and isLoading stops
 * requests from overlapping. Tapping an item checks connectivity, shows an interstitial ad if one
 * is loaded, and opens OnImageSlider with that item's details. The tapped index is kept in the
 * static position, which onStart scrolls back to.
 */
package com.dradaza.ultra.ui_bottom.Animals;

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

public class AnimalsFragment extends Fragment {

    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    ProgressBar progressBar;
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * First visible position seen by the previous onScrolled call; comparing against it tells
     * whether the list is moving up or down.
     */
    int last = 0;
    /**
     * Set true once the go-to-top button has been shown for an upward scroll, and false once it
     * has been hidden again.
     */
    boolean control = true;
    /**
     * True while a page request is outstanding; onScrolled requests no new page while it is set.
     */
    boolean isLoading = false;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    /**
     * Static, so the loaded images outlive this fragment's view and instance; getImages both
     * removes from and appends to this same list.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    private InterstitialAd mInterstitialAd;

    public AnimalsFragment() {
        // Required empty public constructor
    }
    /**
     * Registered in onStart and unregistered in onStop, so it only receives Wi-Fi state broadcasts
     * while the fragment is started.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animals, container, false);

        gettopbtn = view.findViewById(R.id.animals_top);
        refreshLayout = view.findViewById(R.id.animals_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_animals);
        progressBar = view.findViewById(R.id.animals_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // An empty list means nothing has been loaded yet, including after an earlier fetch that
        // returned no children, so only then does the first page get requested.
        if(imageModels.isEmpty()) {

            databaseReference
                    .child("images")
                    .child("Animal")
                    .limitToFirst(15)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // An empty result only hides the spinner here; the code below still
                            // binds an adapter over the empty list.
                            if (!snapshot.hasChildren()) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // The static list is replaced rather than cleared before being filled
                            // from the snapshot.
                            imageModels = new ArrayList<>();

                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {


                                ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);

                                imageModels.add(imageModel);

                            }
                            // The adapter is created only after the whole snapshot is in the list,
                            // so the grid is bound once per first load.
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
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            // A new fragment instance starts with a null adapter even though the static list is
            // already filled, so one is built over the existing list.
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
                // This rebinds the current list without querying the database again.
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
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three values drive paging: with 15 items, a first visible position of 9
                // and 6 visible children, 9 + 6 >= 15, so the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!imageModels.isEmpty() && !isLoading) {
                    // The pastVisibleItem >= 0 check skips the case where no item position is
                    // available and the call returns -1.
                    if ((visibleItemCount + pastVisibleItem) >= totalItemCount && pastVisibleItem >= 0) {
                        getImages();
                    }
                }
                //for go to top
                if (!control && layoutManager.findFirstVisibleItemPosition() < last && layoutManager.findFirstVisibleItemPosition() > 8) {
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
                // Hides the button when scrolling downward after it was shown, or near the top; at
                // exactly position 8 neither this nor the show branch changes the button.
                if ((control && layoutManager.findFirstVisibleItemPosition() > last) || (layoutManager.findFirstVisibleItemPosition() < 8)) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                last = layoutManager.findFirstVisibleItemPosition();


            }
        });


        // The interstitial is created and loaded once per view creation, then reloaded after each
        // close in the listener below.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        //switch to next activity to select wallpaper
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, final int index) {


                                // With no active network the tap shows a Snackbar and returns, so
                                // no ad is shown, no activity starts and position is not updated.
                                ConnectivityManager cm =
                                        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                if (activeNetwork == null){
                                    Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT)
                                            .setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE).show();
                                    return;
                                }

                                // Kept in the static position so onStart can scroll back to this
                                // item when the fragment returns.
                                position = index;

                                // Each tap that passes the connectivity check increments this
                                // shared counter, whether or not an ad is shown.
                                AllWallpaper.ad_count++;
                                if(mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();

                                    // The listener is set after show(), and the viewer is opened
                                    // only in onAdClosed, so the ad must be dismissed before
                                    // navigation happens.
                                    mInterstitialAd.setAdListener(new AdListener(){
                                        public void onAdClosed() {
                                            Intent intent = new Intent(getContext(), OnImageSlider.class);
                                            intent.putExtra("imageurl", imageModels.get(index).getImageurl());
                                            intent.putExtra("key", imageModels.get(index).getKey());
                                            intent.putExtra("downloads", imageModels.get(index).getDownloads());
                                            intent.putExtra("hasadv", imageModels.get(index).getHasadv());
                                            intent.putExtra("category", imageModels.get(index).getCategory());
                                            // The position extra is one-based: tapping index 0
                                            // sends 1, alongside the current list size.
                                            intent.putExtra("position", index+1);
                                            intent.putExtra("size", imageModels.size());
                                            intent.putExtra("imagesize", imageModels.get(index).getSize());

                                            // A fresh ad is requested before leaving, so a later
                                            // tap can find one loaded.
                                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                            // Code to be executed when the interstitial ad is closed.
                                        }
                                    });
                                }else {
                                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                                    // Without a loaded ad the same extras are sent and the viewer
                                    // opens at once.
                                    Intent intent = new Intent(getContext(), OnImageSlider.class);
                                    intent.putExtra("imageurl",imageModels.get(index).getImageurl());
                                    intent.putExtra("key",imageModels.get(index).getKey());
                                    intent.putExtra("downloads",imageModels.get(index).getDownloads());
                                    intent.putExtra("hasadv",imageModels.get(index).getHasadv());
                                    intent.putExtra("category",imageModels.get(index).getCategory());
                                    intent.putExtra("position", index+1);
                                    intent.putExtra("size",imageModels.size());
                                    intent.putExtra("imagesize",imageModels.get(index).getSize());

                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                }


                            }

                            @Override
                            public void onLongItemClick(View view, int position) {

                            }
                        })
                );


        return view;
    }

    /**
     * Requests the next page in key order, beginning at the key of the last item shown; it must
     * only run after the adapter exists and the list is non-empty, which onScrolled's isEmpty
     * check covers.
     */
    private void getImages() {

        isLoading = true;

        databaseReference
                .child("images")
                .child("Animal")
                .orderByKey()
                .limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // With no child past the repeated last item, isLoading stays true, so
                        // scrolling triggers no more page requests after the end of the data is
                        // reached.
                        if(snapshot.getChildrenCount() > 1){
                            // Removing the last item first keeps it from appearing twice, since
                            // the loop below adds it back from the snapshot: 15 - 1 + 15 gives 29
                            // items.
                            imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                            for(DataSnapshot dataSnapshot:snapshot.getChildren()){
                                ImageModel imageModel=dataSnapshot.getValue(ImageModel.class);
                                imageModels.add(imageModel);
                            }

                            // The whole data set is redrawn, since the list changed by both a
                            // removal and several additions.
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);

                            isLoading=false;

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // A failed request clears the flag so the next scroll can try again.
                        isLoading = false;
                    }
                });
    }

    /**
     * Does not reload from the database; it rebinds a new adapter over the same static list and
     * ends the refresh animation.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }
    /**
     * Registers the Wi-Fi receiver and returns to the last tapped item; a saved position of 0
     * skips the scroll.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");

        getActivity().registerReceiver(receiver, filter);
        if (position!= 0) recyclerView.scrollToPosition(position);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart, keeping the two calls paired.
        getActivity().unregisterReceiver(receiver);

    }
    /**
     * Static, so the last tapped index survives this fragment being recreated.
     */
    private static int position;

}
