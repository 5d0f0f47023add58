/*
 * Shows the "Music" category of images from the Firebase Realtime Database in a three-column grid.
 * It loads up to fifteen entries at first and another page of up to fifteen each time the user
 * scrolls to the end. The loaded list sits in a static field, so a recreated view reuses it
 * instead of querying again, and a swipe refresh only rebinds that same list. Tapping an item
 * checks for an active network, may show an interstitial ad, then opens OnImageSlider with the
 * item's fields. The tapped index is kept statically so onStart can scroll back to it, and a Wi-Fi
 * state receiver is registered in onStart and unregistered in onStop.
 */
package com.dradaza.ultra.ui_bottom.Music;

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

public class MusicFragment extends Fragment {
    HomeRecyclerAdapter homeRecyclerAdapter;
    GridLayoutManager layoutManager;
    /**
     * Static, so the loaded items outlive this fragment's view and instance. onCreateView checks
     * it for emptiness to choose between a server query and reuse, and getImages appends pages to
     * it.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    public RecyclerView recyclerView;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    /**
     * First visible adapter position from the previous scroll callback; comparing the current
     * position with it tells whether the user is scrolling up or down.
     */
    int last = 0;
    /**
     * control records which way the top button last switched, so each show or hide branch in
     * onScrolled fires once per change of direction. isLoading blocks a second page request while
     * one is pending.
     */
    boolean control = true,isLoading = false;
    SwipeRefreshLayout refreshLayout;
    private InterstitialAd mInterstitialAd;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    /**
     * Static index of the last tapped item, kept across view recreation so onStart can scroll back
     * to it when the detail screen returns.
     */
    private static int position;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //inflating the fragment view
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        gettopbtn = rootView.findViewById(R.id.music_top);
        refreshLayout = rootView.findViewById(R.id.music_refreshlayout);
        recyclerView = rootView.findViewById(R.id.gridview_music);
        progressBar = rootView.findViewById(R.id.music_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        //set the margin for cardViews
        RecyclerViewMargin itemDecoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(itemDecoration);

        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(divider);

        //check arraylist is empty or not if empty then get data from  server or add data into arraylist
        if (imageModels.isEmpty()){
            // Single-value read of at most 15 children under images/Music. It does not keep
            // listening, so later server changes appear only through paging.
            databaseReference.child("images").child("Music").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // An empty node still runs the rest of the method and binds an adapter over an
                    // empty list. The scroll listener then never pages, because it requires a
                    // non-empty list.
                    if (!snapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE);
                    }
                    // The static field is replaced with a new list, and the adapter below is built
                    // on that same instance, which getImages later mutates in place.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading=false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading =false;
                }
            });
        }else {
            // The list was filled by an earlier view of this fragment, so it is rebound directly
            // with no network call.
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading=false;
        }


        //refresh the data
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh does not query the server; Refresh_Data only rebinds a new adapter over
                // the current list and stops the spinner.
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
        //set onscrollListener for recyclerView to load more data and show or hide the top button according to scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

//                for loading more data if recyclerview reached the last item
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItemCount = layoutManager.findFirstVisibleItemPosition();


                // Loads the next page once the last laid-out row reaches the end. For example,
                // with 15 items, first visible 9 and 6 children laid out, 9 + 6 = 15 >= 15
                // triggers getImages. The empty check matters because getImages reads the last
                // item, and isLoading stops repeated calls while a page is in flight.
                if (!imageModels.isEmpty() && !isLoading && (visibleItemCount + pastVisibleItemCount) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when
                    // nothing is laid out, and that case is excluded here.
                    if( pastVisibleItemCount >= 0){
                        getImages();
                    }
                }


                // Shows the top button when scrolling upward while past position 8, and only if it
                // was last hidden. For example, last 20, now 18, control false: the button is
                // shown and control becomes true. The click listener set here replaces the one
                // from onCreateView and also hides the button.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition()>8) {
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
                // Evaluated as (scrolling down && control) || first visible below 8. The button
                // hides once when scrolling down after being shown, and whenever the top rows are
                // in view. At exactly 8 while scrolling up, neither branch changes it.
                if (layoutManager.findFirstVisibleItemPosition() > last && control || layoutManager.findFirstVisibleItemPosition()<8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Stored after both checks so the next callback compares against this position.
                last = layoutManager.findFirstVisibleItemPosition();

            }
        });
        // The ad is requested once when the view is created and requested again only after an ad
        // is closed.
        mInterstitialAd = new InterstitialAd(getContext());

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int addposition) {
                ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active; the tap then only
                // shows a snackbar and opens nothing.
                if (networkInfo == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                } else {
                    // Saved before opening the detail screen so onStart can scroll back to this
                    // item.
                    position=addposition;
                    // Shared counter on another class, incremented on every tap that has a
                    // network, whether or not an ad is shown.
                    AllWallpaper.ad_count++;
                    if(mInterstitialAd.isLoaded()){

                        // When an ad is ready, the detail screen opens from onAdClosed, so it
                        // appears only after the user dismisses the ad. The next ad is requested
                        // in that same callback.
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener(){

                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(addposition).getImageurl());
                                intent.putExtra("key", imageModels.get(addposition).getKey());
                                intent.putExtra("downloads", imageModels.get(addposition).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(addposition).getHasadv());
                                intent.putExtra("category", imageModels.get(addposition).getCategory());
                                // "position" is one-based, so tapping the first item sends 1.
                                // "size" is the number of items loaded so far, not the node's
                                // total.
                                intent.putExtra("position", addposition +1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(addposition).getSize());

                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });
                    }
                    else{
                        // With no loaded ad, the same extras are sent and the detail screen opens
                        // at once.
                        Log.d("TAG", "The interstitial wasn't loaded yet." );

                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl", imageModels.get(addposition).getImageurl());
                        intent.putExtra("key", imageModels.get(addposition).getKey());
                        intent.putExtra("downloads", imageModels.get(addposition).getDownloads());
                        intent.putExtra("hasadv", imageModels.get(addposition).getHasadv());
                        intent.putExtra("category", imageModels.get(addposition).getCategory());
                        intent.putExtra("position", addposition +1);
                        intent.putExtra("size", imageModels.size());
                        intent.putExtra("imagesize", imageModels.get(addposition).getSize());

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                    }

                }
            }

            @Override
            public void onLongItemClick(View view, int addposition) {

            }
        }));


        return rootView;
    }
    private void getImages() {
        isLoading = true;
        // Orders by key and starts at the key of the last loaded item, so the page begins with
        // that item again. With keys k1..k15 loaded, the result is k15 plus up to 14 later keys.
        // The index uses the adapter's count, which matches the list size because the adapter
        // wraps this list.
        databaseReference.child("images").child("Music").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A count of 1 means only the repeated last item came back, so there are no later
                // entries.
                if(snapshot.getChildrenCount() > 1) {
                    // Drops the repeated item before appending the page so it is not listed twice.
                    // For example, 15 items minus 1 plus 15 returned gives 29.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = dataSnapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // isLoading stays true when the page brings no new item. That stops further
                    // requests once the end of the node is reached.
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read clears the flag so the next scroll can try again.
                isLoading =false;
            }
        });
    }
    /**
     * Rebinds a new adapter over the existing static list and clears the refresh spinner. Nothing
     * is fetched, so new server entries do not appear.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered in each onStart and matched by the unregister in onStop, so the receiver is
        // active only while the fragment is started.
        getActivity().registerReceiver(receiver,intentFilter);
        // Zero is the default value and needs no scroll.
        if(position!=0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
            getActivity().unregisterReceiver(receiver);
    }
}
