/*
 * Shows a three-column grid of images read from the "images/Girls" node of a Firebase Realtime
 * Database, loading 15 items first and adding further pages as the user scrolls to the end. The
 * static list imageModels holds every loaded item and is shared by the first query, the paging
 * query in getImages, the refresh handler and the tap handler, which passes the tapped item's
 * fields to OnImageSlider. A tap shows an interstitial ad first if one is loaded and opens the
 * viewer when the ad closes; otherwise it opens the viewer at once. The static position keeps the
 * last tapped index so onStart can scroll back to it, while onStart and onStop register and
 * unregister a Wi-Fi state receiver as a pair.
 */
package com.dradaza.ultra.ui_bottom.Girls;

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

public class GirlsFragment extends Fragment {


    public RecyclerView recyclerView;
    /**
     * Static, so every instance of this fragment shares it and it keeps its items after the view
     * is destroyed; getImages appends each new page here.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    HomeRecyclerAdapter homeRecyclerAdapter ;
    GridLayoutManager layoutManager;
    /**
     * First visible position from the previous onScrolled call, compared with the current one to
     * tell whether the user scrolls up or down.
     */
    int last=0;
    /**
     * Set to true when the top button is shown and cleared when it is hidden, so the show branch
     * runs once per upward scroll.
     */
    boolean control=true;
    /**
     * Blocks a second page query while one is pending; getImages sets it and its callbacks clear
     * it.
     */
    boolean isLoading=false;
    ProgressBar progressBar;
    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference= FirebaseStorage.getInstance().getReference();
    /**
     * Index of the last tapped item, or 0 if no item has been tapped yet; onStart scrolls back to
     * it.
     */
    private static int position;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton gettopbtn;

    /**
     * Listens for Wi-Fi state changes only between onStart and onStop.
     */
    private wifiStateReceiver receiver=new wifiStateReceiver();
    private InterstitialAd mInterstitialAd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_girls, container, false);
         gettopbtn=view.findViewById(R.id.girls_top);
        refreshLayout=view.findViewById(R.id.girls_refreshlayout);
        recyclerView=view.findViewById(R.id.gridview_girls);
        progressBar=view.findViewById(R.id.girls_progressbar);
        // Three columns, so each row of the grid holds three images.
        layoutManager=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4 , 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // imageModels is static, so it outlives this view. When it already holds data, the first
        // query is skipped and an adapter over it is set.
        if(imageModels.isEmpty()){
            databaseReference.child("images").child("Girls").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An empty result hides the spinner; the loop then adds nothing and an adapter
                    // over an empty list is set.
                    if(!dataSnapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE);
                    }

                    // Replaces the static list rather than clearing it, and the adapter below is
                    // built over this new list.
                    imageModels=new ArrayList<>();
                    for(DataSnapshot dataSnapshot1:dataSnapshot.getChildren()){
                        ImageModel imageModel=dataSnapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);

                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading=false;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading=false;
                }
            });
        }else {
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading=false;
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh_Data runs no query; it only rebuilds the adapter over the items already
                // held and then stops the spinner.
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
                // Example: with 15 items, 12 children laid out and first visible position 3, 12 +
                // 3 >= 15, so the next page is requested.
                int visibleitemcount=layoutManager.getChildCount();
                int totalitemicount=layoutManager.getItemCount();
                int pastvisibleitem=layoutManager.findFirstVisibleItemPosition();

                // The empty check matters because getImages reads the last element of imageModels,
                // which would fail on an empty list.
                if(!imageModels.isEmpty() && !isLoading) {
                    if ((visibleitemcount + pastvisibleitem >= totalitemicount) && (pastvisibleitem >= 0)) {
                        getImages();

                    }
                }
                // Shows the top button only while scrolling upward with the first visible position
                // above 8.
                if((layoutManager.findFirstVisibleItemPosition() < last) && !control){
                    if(layoutManager.findFirstVisibleItemPosition()>8) {
                        gettopbtn.setVisibility(View.VISIBLE);
                        // Swaps the click listener set in onCreateView for one that also hides the
                        // button after jumping to the top.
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
                // Because && binds tighter than ||, the button hides when scrolling down while it
                // is shown, or at any time the first visible position is below 8, which includes
                // -1 when no item is visible.
                if((layoutManager.findFirstVisibleItemPosition() > last) && control||(layoutManager.findFirstVisibleItemPosition() <8)){
                    gettopbtn.setVisibility(View.GONE);
                    control=false;
                }
                last=layoutManager.findFirstVisibleItemPosition();
            }
        });
        // One ad is loaded here; onAdClosed loads the next one, so at most one ad is pending at a
        // time.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
                // A null active network means there is no connection, so the viewer is not opened.
                if(networkInfo==null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_FADE).show();
                }else {
                    // Stored in the static field so that onStart can scroll back to this item on
                    // return from the viewer.
                    GirlsFragment.position=position;
                    // Increments the tap counter shared with AllWallpaper; this class never reads
                    // it.
                    AllWallpaper.ad_count=AllWallpaper.ad_count+1;
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The viewer opens from onAdClosed, so the user reaches it only after
                        // dismissing the ad.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent=new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl",imageModels.get(position).getImageurl());
                                intent.putExtra("key",imageModels.get(position).getKey());
                                intent.putExtra("downloads",imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                                intent.putExtra("category",imageModels.get(position).getCategory());
                                // Passed one-based: a tap on index 0 sends 1, while "size" sends
                                // the count of loaded items.
                                intent.putExtra("position",position+1);
                                intent.putExtra("size",imageModels.size());
                                intent.putExtra("imagesize",imageModels.get(position).getSize());
                                // Requests the next ad before leaving, so a later tap can show
                                // one.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);
                            }


                        });
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");

                        // With no ad ready, the same extras are sent right away.
                        Intent intent=new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl",imageModels.get(position).getImageurl());
                        intent.putExtra("key",imageModels.get(position).getKey());
                        intent.putExtra("downloads",imageModels.get(position).getDownloads());
                        intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                        intent.putExtra("category",imageModels.get(position).getCategory());
                        intent.putExtra("position",position+1);
                        intent.putExtra("size",imageModels.size());
                        intent.putExtra("imagesize",imageModels.get(position).getSize());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);
                    }

                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));


        return view;
    }

    private void getImages() {
        this.isLoading = true;
        // Orders by key and starts at the key of the last held item, so each page repeats that
        // item. Example: holding keys k1 to k15 returns k15 to k29.
        databaseReference.child("images").child("Girls").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A page with no new item leaves isLoading true, so no further page is asked for
                // once the end of the list is reached.
                if (dataSnapshot.getChildrenCount() > 1) {
                    // Drops the repeated item before adding the page. Example: 15 items minus 1
                    // gives 14, plus 15 gives 29, with k15 kept once.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot dataSnapshot2 : dataSnapshot.getChildren()) {
                        imageModels.add(dataSnapshot2.getValue(ImageModel.class));
                    }
                    // A full rebind, because both a removal and an append change the list.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }

            }

            // Clears the flag so the next scroll to the end retries the same page.
            public void onCancelled(DatabaseError databaseError) {
                isLoading = false;
            }
        });
    }
    private void Refresh_Data(){
        // Reuses the current list; no new items are fetched, so a refresh only rebinds the grid.
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);

        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);

    }
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter=new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver,filter);
        // At 0 no scroll is done; recyclerView already exists here because onCreateView runs
        // before onStart.
        if(position!=0){

            recyclerView.scrollToPosition(position);
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registerReceiver call in onStart.
        getActivity().unregisterReceiver(receiver);
    }
}
