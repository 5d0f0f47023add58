/*
 * Shows wallpapers from the database's images/Men node in a three-column grid, loading 15 entries
 * first and 15 more each time the grid is scrolled to its end. The loaded list and the last tapped
 * index are static, so a recreated view reuses the list instead of fetching again, and onStart
 * scrolls back to that index. One scroll listener drives both the paging, which isLoading guards,
 * and a scroll-to-top button that appears when the user scrolls upward deep in the list. When a
 * network is active, tapping a tile opens OnImageSlider with that item's fields, after an
 * interstitial ad closes if one is ready.
 */
package com.dradaza.ultra.ui_bottom.Men;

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

public class MenFragment extends Fragment {

    FloatingActionButton gettopbtn;
    /**
     * First visible index from the previous onScrolled call, compared with the current one to tell
     * the scroll direction.
     */
    int last=0;
    /**
     * True once the scroll-to-top button has been shown and false once it has been hidden, so each
     * branch in onScrolled acts only once per change of direction.
     */
    boolean control=true;
    public RecyclerView recyclerView;
    HomeRecyclerAdapter homeRecyclerAdapter;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * fragment is started.
     */
    private wifiStateReceiver receiver=new wifiStateReceiver();
    private InterstitialAd mInterstitialAd;
    /**
     * Static, so it outlives this fragment's view and instance; the adapter is built over this
     * same list, which is why appending to it and notifying the adapter updates the grid.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    /**
     * Index of the last tapped tile, kept static so onStart can scroll back to it after returning
     * from the slider.
     */
    private static int position=0;
    /**
     * Set while a page request is in flight so repeated onScrolled calls near the end don't start
     * overlapping fetches.
     */
    boolean isLoading=false;

    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference= FirebaseStorage.getInstance().getReference();

    public MenFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_men,container,false);

        gettopbtn=view.findViewById(R.id.men_top);
        refreshLayout=view.findViewById(R.id.men_refreshlayout);
        recyclerView=view.findViewById(R.id.gridview_men);
        progressBar=view.findViewById(R.id.men_progressbar);

        layoutManager=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin margin=new RecyclerViewMargin(4,3);
        recyclerView.addItemDecoration(margin);
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A network fetch happens only when nothing has been loaded yet. Otherwise a new adapter
        // over the loaded list is bound.
        if(imageModels.isEmpty()){

            databaseReference.child("images").child("Men")
                    .limitToFirst(15)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if(!snapshot.hasChildren()){
                                progressBar.setVisibility(View.GONE);
                            }
                            // A fresh list replaces the static one, and the adapter is built over
                            // it so that getImages later mutates the list the adapter shows.
                            imageModels=new ArrayList<>();
                            for(DataSnapshot snapshot1:snapshot.getChildren()){
                                ImageModel imageModel=snapshot1.getValue(ImageModel.class);
                                imageModels.add(imageModel);

                            }
                            homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setAdapter(homeRecyclerAdapter);
                            isLoading=false;
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            isLoading=false;
                        }
                    });
        }else{
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading=false;
        }

        // Refreshing only rebinds a new adapter over the already loaded list; it does not query
        // the database again.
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
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);



                // These three values decide whether the last loaded row is on screen.
                int visibleItemCount=layoutManager.getChildCount();
                int totalItemCount=layoutManager.getItemCount();
                int firstVisibleItem=layoutManager.findFirstVisibleItemPosition();

                if(!imageModels.isEmpty()) {
                    if (!isLoading) {
                        // Example: with 15 items loaded, first visible index 9 and 6 children laid
                        // out, 9 + 6 reaches 15 and the next page is requested; the check on
                        // firstVisibleItem rules out RecyclerView.NO_POSITION, which is -1.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount && firstVisibleItem>=0) {

                            getImages();

                        }
                    }
                }


                // Shows the button only while scrolling up, only if it isn't shown already, and
                // only when the first visible index is above 8; the new click handler also hides
                // the button after jumping to the top.
                if(layoutManager.findFirstVisibleItemPosition()<last && !control &&layoutManager.findFirstVisibleItemPosition()>8 ){
                    gettopbtn.setVisibility(View.VISIBLE);
                    gettopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);
                        }
                    });
                    control=true;
                }
                // Hides the button when the user scrolls down after it was shown, and always when
                // the first visible index is below 8.
                if((layoutManager.findFirstVisibleItemPosition()>last && control) || layoutManager.findFirstVisibleItemPosition()<8){

                    gettopbtn.setVisibility(View.GONE);
                    control=false;

                }
                last=layoutManager.findFirstVisibleItemPosition();

            }
        });

        // One interstitial is requested when the view is created and is requested again after each
        // one closes.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),
                recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A null active network means no connection, so only a snackbar is shown and
                // nothing opens.
                if (activeNetwork == null){
                    Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }else{
                    // Stored in the static field so onStart can restore the scroll after the
                    // slider finishes.
                    MenFragment.position=position;
                    // Increments a counter shared through AllWallpaper; this class never reads it.
                    AllWallpaper.ad_count=AllWallpaper.ad_count+1;


                    // When an ad is ready, the slider opens only after the ad is closed, through
                    // the listener set just after show.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();

                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
//                        Code to be executed when the interstitial ad is closed.

                                Intent intent=new Intent(getContext(),OnImageSlider.class);
                                intent.putExtra("imageurl",imageModels.get(position).getImageurl());
                                intent.putExtra("key",imageModels.get(position).getKey());
                                intent.putExtra("downloads",imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                                intent.putExtra("category",imageModels.get(position).getCategory());
                                // Passed one-based. For example, tapping the third tile (index 2)
                                // sends 3, together with the count of items loaded so far.
                                intent.putExtra("position",position+1);
                                intent.putExtra("size",imageModels.size());
                                intent.putExtra("imagesize",imageModels.get(position).getSize());
                                // The next ad is requested before leaving, so a later tap may find
                                // one ready.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");

                        // With no ad ready, the slider opens at once with the same extras as the
                        // ad path.
                        Intent intent=new Intent(getContext(),OnImageSlider.class);
                        intent.putExtra("imageurl",imageModels.get(position).getImageurl());
                        intent.putExtra("key",imageModels.get(position).getKey());
                        intent.putExtra("downloads",imageModels.get(position).getDownloads());
                        intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                        intent.putExtra("category",imageModels.get(position).getCategory());
                        intent.putExtra("position",position+1);
                        intent.putExtra("size",imageModels.size());
                        intent.putExtra("imagesize",imageModels.get(position).getSize());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                    }


                }

            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));

        return view;
    }

    /**
     * Pages by key: startAt includes the last key already held, so a full reply has that item plus
     * up to 14 new ones. For example, 15 loaded items become 29. The adapter's item count is used
     * as the list size because the adapter wraps this same list.
     */
    private void getImages() {
        isLoading=true;
        databaseReference.child("images").child("Men")
                .orderByKey()
                .limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount()-1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A reply with one child holds only the already loaded last item, so
                        // nothing is appended.
                        if(dataSnapshot.getChildrenCount() > 1){
                            // the page starts at the last loaded key, so drop it before appending
                            imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                            for(DataSnapshot snapshot1:dataSnapshot.getChildren()){
                                ImageModel imageModel=snapshot1.getValue(ImageModel.class);
                                imageModels.add(imageModel);
                            }
                            // The whole grid is rebound, because the removed item and the appended
                            // ones change the list at more than one place.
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
     * Binds a new adapter over the current static list and stops the refresh spinner; no data is
     * reloaded.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver listens for the Wi-Fi state broadcast action, and the registration is
        // undone in onStop.
        IntentFilter filter =new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver,filter);
        // Index 0 is skipped because it is also the field's starting value, and the grid already
        // starts at the top.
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
