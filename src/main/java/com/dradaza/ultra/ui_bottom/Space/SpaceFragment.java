/*
 * Shows a three-column grid of wallpaper records read from the "images/Space" node of Firebase
 * Realtime Database, loading 15 at first and more pages as the user scrolls to the end. The record
 * list and the last tapped position are static, so a later instance of the fragment reuses items
 * already loaded and scrolls back to the last tapped item in onStart. onCreateView wires the grid,
 * pull-to-refresh, the back-to-top button, an interstitial ad and item taps, while getImages
 * appends pages through the shared isLoading flag. Tapping an item opens OnImageSlider with that
 * record's fields, after the interstitial closes when one is loaded.
 */
package com.dradaza.ultra.ui_bottom.Space;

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

public class SpaceFragment extends Fragment {
    public RecyclerView recyclerView;
    FloatingActionButton gettopbtn;
    /**
     * last holds the first visible position from the previous scroll event, so comparing against
     * it tells scroll direction; control records whether the top button was last shown (true) or
     * hidden (false), so each branch in onScrolled runs once per direction change.
     */
    int last=0;
    boolean control=true;
    SwipeRefreshLayout refreshLayout;
    HomeRecyclerAdapter homeRecyclerAdapter;
    ProgressBar progressBar;
    GridLayoutManager layoutManager;
    /**
     * Static, so it outlives the fragment: set on each item tap and read in onStart to restore the
     * scroll position.
     */
    private static int position = 0;

    /**
     * Blocks a second page request while one is in flight; set by getImages and cleared by both
     * load callbacks.
     */
    boolean isLoading = false;
    /**
     * Static and shared by every instance, so items loaded once are reused when the view is
     * created again.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();

    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    private InterstitialAd mInterstitialAd;

    public SpaceFragment() {
        // Required empty public constructor
    }
    private wifiStateReceiver receiver = new wifiStateReceiver();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_space, container, false);
        gettopbtn=view.findViewById(R.id.space_top);
        refreshLayout=view.findViewById(R.id.space_refreshlayout);
        recyclerView=view.findViewById(R.id.gridview_space);
        progressBar=view.findViewById(R.id.space_progressbar);
        layoutManager=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin margin=new RecyclerViewMargin(4,3);
        recyclerView.addItemDecoration(margin);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The database is only queried when the shared list is still empty; otherwise the cached
        // items are shown at once.
        if (imageModels.isEmpty()){
            databaseReference.child("images").child("Space").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // With no children the loop below adds nothing, so an empty adapter is still
                    // set and the bar is hidden again.
                    if (!snapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE);
                    }

                    // A new list object is assigned to the static field, so the adapter built next
                    // is the one fed from it.
                    imageModels=new ArrayList<>();
                    for (DataSnapshot snapshot1 : snapshot.getChildren()){

                        ImageModel imageModel=snapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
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
        }else {
            progressBar.setVisibility(View.GONE);
            // the list is kept across instances, the adapter is not
            if (homeRecyclerAdapter == null) {
                homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
            }
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Refresh_Data does not query the database; it only binds a new adapter over the
                // items already held.
                Refresh_Data();
            }
        });
        //floating button logic for going top
        gettopbtn.setOnClickListener(new View.OnClickListener() {//setting button on clickto get top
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
                // Paging triggers when the last row is on screen; e.g. 15 items, first visible 9
                // and 6 visible children gives 9+6 >= 15, so getImages runs.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // getImages reads the key of the last item, so it must not run on an empty list.
                if (!imageModels.isEmpty()){
                    if (!isLoading){
                        if ((visibleItemCount+pastVisibleItems) >= totalItemCount){
                            // findFirstVisibleItemPosition returns -1 (RecyclerView.NO_POSITION)
                            // when nothing is laid out, which this skips.
                            if (pastVisibleItems >= 0){
                                getImages();
                            }
                        }
                    }
                }
                
                // Shows the button on an upward scroll past position 8 only when it was hidden;
                // e.g. from 20 to 18 with control false it appears and control becomes true, so
                // later upward steps skip this block.
                if(layoutManager.findFirstVisibleItemPosition()<last && !control && layoutManager.findFirstVisibleItemPosition()>8){

                    gettopbtn.setVisibility(View.VISIBLE);
                    // Replaces the earlier click listener with one that also hides the button
                    // after jumping to the top.
                    gettopbtn.setOnClickListener(new View.OnClickListener() {//setting button on clickto get top
                        @Override
                        public void onClick(View v) {

                            recyclerView.scrollToPosition(0);
                            gettopbtn.setVisibility(View.GONE);


                        }
                    });

                    control=true;
                }

                // Hides the button on the first downward scroll after it was shown, or whenever
                // the first visible item is above position 8; control then allows the next upward
                // scroll to show it again.
                if((layoutManager.findFirstVisibleItemPosition()>last && control) || layoutManager.findFirstVisibleItemPosition()<8){
                    gettopbtn.setVisibility(View.GONE);
                    control=false;
                }

                // Saved after both checks so the next event compares against this frame's
                // position.
                last=layoutManager.findFirstVisibleItemPosition();

            }
        });
        // Loaded here so it is ready by the time an item is tapped; the click handler checks
        // isLoaded before showing it.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        //image onclicklistener logic
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo active = cm.getActiveNetworkInfo();
                        // getActiveNetworkInfo returns null when there is no active network, so
                        // the tap only shows a snackbar and opens nothing.
                        if (active == null){
                            Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                        }else {
                            // Kept in the static field so onStart can scroll back to this item
                            // when the fragment is shown again.
                            SpaceFragment.position=position;
                            // Shared counter on AllWallpaper, incremented on every tap that passes
                            // the network check; it is not read in this class.
                            AllWallpaper.ad_count+=1;

                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();

                                // The slider is opened only once the ad closes; the tapped
                                // position is captured as a final parameter, so the listener uses
                                // the item tapped when the ad was shown.
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent=new Intent(getContext(), OnImageSlider.class);
                                        intent.putExtra("imageurl",imageModels.get(position).getImageurl());
                                        intent.putExtra("key",imageModels.get(position).getKey());
                                        intent.putExtra("downloads",imageModels.get(position).getDownloads());
                                        intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                                        intent.putExtra("category",imageModels.get(position).getCategory());
                                        // Sent one-based, while the list lookups above use the
                                        // zero-based index.
                                        intent.putExtra("position",position+1);
                                        intent.putExtra("size",imageModels.size());
                                        intent.putExtra("imagesize",imageModels.get(position).getSize());
                                        // A new request is made after each shown ad, so a later
                                        // tap can show another one.
                                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                    }


                                });

                            } else {


                                // With no ad ready the slider opens straight away with the same
                                // extras as the ad path.
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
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
                                getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }


                        }

                    }
                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                })
        );
        return view;
    }

    private void getImages() {
        isLoading = true;
        // startAt is inclusive, so the page begins with the last item already held, found by the
        // index taken from the adapter's item count; one query yields at most 14 new items.
        databaseReference.child("images").child("Space").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount()-1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A page with no new item leaves isLoading true, so no further page is requested by
                // scrolling after the end of the data is reached.
                if (snapshot.getChildrenCount() > 1){
                    // Drops the current last item because the page repeats it; e.g. 15 held and 15
                    // returned: remove index 14 leaves 14, appending 15 gives 29 with no
                    // duplicate.
                    imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                    for (DataSnapshot snapshot1 : snapshot.getChildren()){
                        ImageModel imageModel = snapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    // The whole data set is reported changed rather than a ranged insert, so the
                    // grid rebinds all visible rows.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

                // Clearing the flag on failure lets the next scroll to the end retry the same
                // page.
                isLoading = false;
            }
        });
    }

    private void Refresh_Data() {
        // A fresh adapter over the same shared list makes the grid rebind from the first item; the
        // spinner is stopped right after since nothing runs asynchronously.
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);

    }
    @Override
    public void onStart() {
        super.onStart();
        //Register BroadcastReceiver
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        // Registered in onStart and unregistered in onStop so each registration is paired;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver ,filter);
        // Position 0 is already the top, so scrolling is only needed for a later item.
        if (position != 0)
            recyclerView.scrollToPosition(position);
    }
    @Override
    public void onStop() {
        // Undoes the registration made in onStart for the same receiver instance.
        super.onStop();
        //Unregister BroadcastReceiver
        getActivity().unregisterReceiver(receiver);
    }
}
