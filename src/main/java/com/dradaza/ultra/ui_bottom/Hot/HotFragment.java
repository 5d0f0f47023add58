/*
 * Shows a three-column grid of images read from the "images/Hot" node of the Firebase Realtime
 * Database, fetched 15 at a time. The static imageModels list outlives the view, so onCreateView
 * queries the database only when it is empty and otherwise rebinds a new adapter to the cached
 * list. Scrolling near the end calls getImages, which pages by key from the last loaded key and is
 * guarded by isLoading; the same scroll handler also shows or hides a scroll-to-top button.
 * Tapping an image while a network is active opens OnImageSlider with that item's fields as
 * extras, after a loaded interstitial ad if there is one. onStart and onStop pair the Wi-Fi
 * receiver registration and restore the last tapped position.
 */
package com.dradaza.ultra.ui_bottom.Hot;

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
import android.widget.TextView;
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

public class HotFragment extends Fragment {

    /**
     * Static, so the loaded images survive the fragment and its view being recreated; the adapters
     * built below are given this list, and getImages appends to it.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    private InterstitialAd mInterstitialAd;

    HomeRecyclerAdapter homeRecyclerAdapter;
    GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    /**
     * First visible position from the previous onScrolled call, compared with the current one to
     * tell whether the user is scrolling up or down.
     */
    int last=0;
    /**
     * Remembers which way the top button was last switched, so each branch in onScrolled fires
     * once per change of scroll direction rather than on every scroll event.
     */
    boolean control=true;
    /**
     * Set while a page request is in flight so onScrolled does not start a second query for the
     * same page.
     */
    boolean isLoading=false;
    TextView noavailable;
    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    private wifiStateReceiver receiver=new wifiStateReceiver();
    /**
     * Static index of the last tapped item, used by onStart to scroll back to it when the user
     * returns from the slider.
     */
    private static int position;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_hot, container, false);


        gettopbtn=view.findViewById(R.id.hot_top);
        refreshLayout = view.findViewById(R.id.hot_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_hot);
        progressBar = view.findViewById(R.id.hot_progressbar);
        noavailable = view.findViewById(R.id.hot_noavailable);

        layoutManager=new GridLayoutManager(getContext(),3);

        recyclerView.setLayoutManager(layoutManager);
        // for creating space
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(itemDecoration);


        // An empty list means nothing has been cached yet, so the first page must come from the
        // database; otherwise the cached list is reused without a query.
        if(imageModels.isEmpty()){
            databaseReference.child("images").child("Hot").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // With no children the adapter is never set and imageModels stays empty, which
                    // also keeps the paging check in onScrolled from running.
                    if(!snapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE);
                        noavailable.setVisibility(View.VISIBLE);
                    }else{
                        noavailable.setVisibility(View.GONE);
                        // Starts a fresh list so the first page is not appended to anything left
                        // over before the adapter is built on it.
                        imageModels=new ArrayList<>();
                        for(DataSnapshot snapshot1: snapshot.getChildren()){
                            ImageModel img=snapshot1.getValue(ImageModel.class);
                            imageModels.add(img);
                        }
                        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setAdapter(homeRecyclerAdapter);

                        isLoading=false;
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading=false;

                }
            });
        }
        else{
            // Cached path: rebinds the existing list with no network call, so returning to this
            // tab shows what was already loaded.
            homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            progressBar.setVisibility(View.GONE);
            isLoading=false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh_Data only rebuilds the adapter over the in-memory list; it does not
                // query the database again.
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





        recyclerView.addOnScrollListener (new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three values drive the end-of-list test; for example, with the first
                // visible position 27, 12 children attached and 39 items in total, 27 + 12 >= 39,
                // so the next page is requested.
                int visibleItemCount =layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!imageModels.isEmpty()) {

                        if (!isLoading) {
                            // findFirstVisibleItemPosition returns -1 when nothing is visible, so
                            // the pastVisibleItems >= 0 check stops a request in that case.
                            if ( (visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems>=0) {
                                // this method will get more images
                                getImages();
                            }}
                }
                // Shows the top button when scrolling up past position 8 while it is hidden; for
                // example, last = 30, now 27 and control false shows it and sets control to true.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition ()>8) {
                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the listener set earlier so that tapping the button also hides it
                    // after jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control = true;

                }
                // Hides the button when scrolling down while it is shown, or whenever the first
                // visible item is above position 8, and sets control to false so an upward scroll
                // can show it again.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition ()<8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;

                }

                last = layoutManager.findFirstVisibleItemPosition();
            } // end of on scrolled method
        }); // end of the on scroll change listener






        // One interstitial is requested when the view is created; it is requested again only after
        // it has been shown and closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int itempostion) {
                // A null active network is treated as offline, and the tap then only shows a
                // snackbar.
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();


                if (activeNetworkInfo != null) { // connected to the internet
                    position = itempostion;
                    // The shared counter in AllWallpaper is raised on every tap made while online,
                    // whether or not an ad is shown.
                    AllWallpaper.ad_count++;
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The listener is attached after show(), and the slider opens only from
                        // onAdClosed, so the user sees the ad before the image.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                // Code to be executed when the interstitial ad is closed.

                                Intent intent = new Intent(getContext(), OnImageSlider.class);

                                intent.putExtra("imageurl",imageModels.get(itempostion).getImageurl());
                                intent.putExtra("key",imageModels.get(itempostion).getKey());
                                intent.putExtra("downloads",imageModels.get(itempostion).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(itempostion).getHasadv());
                                intent.putExtra("category",imageModels.get(itempostion).getCategory());
                                // Position is sent 1-based, and size is the number of items loaded
                                // so far; tapping index 0 of 15 loaded sends position 1 and size
                                // 15.
                                intent.putExtra("position",itempostion+1);
                                intent.putExtra("size",imageModels.size());
                                intent.putExtra("imagesize",imageModels.get(itempostion).getSize());
                                // Requests the next ad before leaving, so a later tap can show one
                                // again.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                            }
                        });
                    } else {
                        // No ad is ready, so the slider opens at once with the same extras as the
                        // ad path.
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(getContext(), OnImageSlider.class);

                        intent.putExtra("imageurl",imageModels.get(itempostion).getImageurl());
                        intent.putExtra("key",imageModels.get(itempostion).getKey());
                        intent.putExtra("downloads",imageModels.get(itempostion).getDownloads());
                        intent.putExtra("hasadv",imageModels.get(itempostion).getHasadv());
                        intent.putExtra("category",imageModels.get(itempostion).getCategory());
                        intent.putExtra("position",itempostion+1);
                        intent.putExtra("size",imageModels.size());
                        intent.putExtra("imagesize",imageModels.get(itempostion).getSize());

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                    }
                }
                else{ //not connected to the internet
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));


        return view;
    }

    /**
     * Loads the next page after the last item in the adapter; it is only called from onScrolled
     * when isLoading is false and the list is not empty.
     */
    private void getImages(){
        isLoading=true;

        // startAt is inclusive, so the results begin with the last loaded item again; with keys k1
        // to k15 loaded, this returns k15 and up to 14 keys after it.
        Query query=databaseReference.child("images").child("Hot").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount()-1).getKey());

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A single child means only the repeated anchor came back, so there is nothing new
                // to add.
                if(snapshot.getChildrenCount() > 1){
                    // Drops the last item before appending, because the query returns it again as
                    // its first child; with 15 loaded, removing one and adding 15 leaves 29 and no
                    // duplicates.
                    imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                    for(DataSnapshot snapshot1:snapshot.getChildren()){
                        ImageModel img=snapshot1.getValue(ImageModel.class);
                        imageModels.add(img);
                    }
                    // Redraws the whole grid from the enlarged list; the progress bar and the
                    // loading flag are reset only after new items arrive.
                    homeRecyclerAdapter.notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    isLoading=false;
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                isLoading=false;
            }
        });

    }

    /**
     * Binds a new adapter to the cached list and ends the refresh spinner, so a pull-to-refresh
     * shows the same items again.
     */
    private void Refresh_Data(){
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);

        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);

    }




    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop so the two calls stay paired; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter=new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver,filter);


        // Index 0 is skipped because the grid already starts at the top; any other index scrolls
        // back to the item last opened in the slider.
        if(position!=0){
            recyclerView.scrollToPosition(position);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }


}
