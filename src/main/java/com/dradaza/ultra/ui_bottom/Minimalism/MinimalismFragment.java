/*
 * Shows a three-column grid of Minimalism images read from the Firebase Realtime Database, 15 at a
 * time, and fetches the next page when the grid is scrolled to its end. The image list is static,
 * so a recreated view reuses what was already loaded and only queries when the list is empty.
 * onCreateView sets up the first query, swipe-to-refresh, a scroll-to-top button, the paging
 * scroll listener and the tap handler, while getImages appends later pages after the last loaded
 * key. Tapping an image opens OnImageSlider with that image's fields, after an interstitial ad
 * when one is ready. onStart and onStop pair the Wi-Fi receiver registration, and onStart scrolls
 * back to the last tapped item.
 */
package com.dradaza.ultra.ui_bottom.Minimalism;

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

public class MinimalismFragment extends Fragment {
    public RecyclerView recyclerView;
    /**
     * Static, so it outlives this fragment's view and instance; the first query replaces it,
     * getImages appends to it, and the tap handler reads from it by adapter position.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton gettopbtn;
    GridLayoutManager layoutManager;
    /**
     * First visible position seen by the previous onScrolled call, compared with the current one
     * to tell upward from downward scrolling.
     */
    int last=0;
    HomeRecyclerAdapter homeRecyclerAdapter;

    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference=FirebaseStorage.getInstance().getReference();
    private wifiStateReceiver receiver=new wifiStateReceiver();
    /**
     * Static adapter position of the last online tap, kept across instances; onStart scrolls back
     * to it, and 0 means no scroll.
     */
    private static int position;
    /**
     * Top-button state: set true when the button is shown on an upward scroll, set false when it
     * is hidden, so each upward pass shows it at most once.
     */
    boolean control=true;
    /**
     * Keeps onScrolled from starting another page request while one is pending.
     */
    boolean isLoading=false;
    private InterstitialAd mInterstitialAd;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_minimalism,container,false);

        gettopbtn=view.findViewById(R.id.minimalism_top);
        refreshLayout=view.findViewById(R.id.minimalism_refreshlayout);
        recyclerView=view.findViewById(R.id.gridview_minimalism);
        progressBar=view.findViewById(R.id.minimalism_progressbar);

        layoutManager=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration=new RecyclerViewMargin(4,3);
        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration itemDecoration=new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Queries only when nothing is held yet; otherwise the static list is shown again without
        // a database read.
        if(imageModels.isEmpty()){
            //Minimalism
            databaseReference.child("images").child("Minimalism").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // An empty node still runs the rest of this method, leaving an empty list,
                    // which keeps onScrolled from calling getImages.
                    if(!snapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE); //No Item in Database
                    }
                    imageModels=new ArrayList<>();
                    for (DataSnapshot snapshot1:snapshot.getChildren()){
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
        }
        else{
            progressBar.setVisibility(View.GONE);
            // The adapter is an instance field, so a new fragment instance starts with null and
            // builds one over the shared list.
            if(homeRecyclerAdapter==null){
                homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
            }
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading=false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh_Data runs synchronously and switches the spinner off again in the same
                // call.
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
                int visibleItemCount=layoutManager.getChildCount();
                int totalItemCount=layoutManager.getItemCount();
                // findFirstVisibleItemPosition returns -1 when no child is laid out, which the
                // check below filters.
                int pastVisibleItems=layoutManager.findFirstVisibleItemPosition();

                // The empty check matters because getImages reads the last list element and would
                // fail on an empty list.
                if(!imageModels.isEmpty()){
                    if(!isLoading){
                        // Example: 15 items, first visible 9, 6 children on screen gives 9 + 6 =
                        // 15, which reaches the total, so the next page is requested.
                        if((visibleItemCount+pastVisibleItems)>=totalItemCount){
                            if(pastVisibleItems>=0){
                                getImages();
                            }
                        }
                    }
                }
                // Upward scroll: the button appears only if it is currently hidden and the first
                // visible item is past 8; its click listener is replaced so a tap also hides it.
                if(layoutManager.findFirstVisibleItemPosition()<last){
                    if(!control&&layoutManager.findFirstVisibleItemPosition()>8){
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
                }
                // Example: moving from 20 to 18 shows the button and sets control true; moving on
                // to 22 then hides it here and resets control, and any position below 8 always
                // hides it.
                if((layoutManager.findFirstVisibleItemPosition()>last&&control)||layoutManager.findFirstVisibleItemPosition()<8){
                    gettopbtn.setVisibility(View.GONE);
                    control=false;
                }
                last=layoutManager.findFirstVisibleItemPosition();
            }
        });

        // A new interstitial is created and loaded for each created view; onAdClosed reloads it so
        // later taps can show one again.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Only a null active network is treated as offline.
                        ConnectivityManager connectivityManager= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork=connectivityManager.getActiveNetworkInfo();
                        if(activeNetwork!=null){
                            // connected to the internet
                            MinimalismFragment.position = position;
                            // Counts each online tap in the shared AllWallpaper counter; the value
                            // is not read in this fragment.
                            AllWallpaper.ad_count+=1;
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                // The listener is attached after show(), and the slider opens only
                                // once the ad is closed, using this tap's position captured by the
                                // inner class.
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent = new Intent(getContext(),OnImageSlider.class);
                                        intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                        intent.putExtra("key", imageModels.get(position).getKey());
                                        intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                        intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                        intent.putExtra("category", imageModels.get(position).getCategory());
                                        // The slider receives a 1-based position: tapping the
                                        // third item sends 3, with size set to the number of items
                                        // loaded so far.
                                        intent.putExtra("position", position + 1);
                                        intent.putExtra("size", imageModels.size());
                                        intent.putExtra("imagesize", imageModels.get(position).getSize());
                                        // Requests the next ad before leaving, since a shown
                                        // interstitial is not reused.
                                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                    }
                                });
                            } else {
                                Log.d("TAG", "The interstitial wasn't loaded yet.");
                                // Without a ready ad the slider opens at once with the same extras
                                // as the ad path.
                                Intent intent = new Intent(getContext(),OnImageSlider.class);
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
                        else{
                            // not connected to the internet
                            Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT)
                                    .setAnimationMode(Snackbar.ANIMATION_MODE_FADE) .show();
                        }
                    }
                    // Long presses are ignored.
                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );
        return view;
    }

    /**
     * Marks the load as pending before querying so onScrolled cannot start a second request. The
     * query orders by key and starts at the last loaded key, inclusive, so that item comes back
     * first. The last index is taken from the adapter's item count, which assumes the adapter
     * shows exactly this list.
     */
    private void getImages(){
        isLoading=true;
        databaseReference.child("images").child("Minimalism").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount()-1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A count of 1 means the query returned only the item that is already loaded.
                if(snapshot.getChildrenCount() > 1){
                    // Drops the last item before appending, because the new page repeats it as its
                    // first child. With 15 loaded, 15 come back, giving 14 + 15 = 29 items. The
                    // removal only happens when the snapshot has a new item.
                    imageModels.remove(homeRecyclerAdapter.getItemCount()-1);
                    for (DataSnapshot snapshot1:snapshot.getChildren()){
                        ImageModel imageModel=snapshot1.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    // The list was edited in place (one removal plus appends), so the whole data
                    // set is reported as changed.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    // isLoading is only cleared when new children arrive. A snapshot without one
                    // leaves it true, so onScrolled never requests another page.
                    isLoading=false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Clearing the flag on failure lets the next scroll to the end retry the same
                // page.
                isLoading=false;
            }
        });
    }

    /**
     * Does not query the database: it rebinds a fresh adapter over the same in-memory list and
     * stops the refresh spinner.
     */
    private void Refresh_Data(){
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so each registration has a matching
        // removal.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver,filter);
        // Returning from the slider scrolls the grid back to the tapped item; position 0 is
        // skipped because the grid already starts there.
        if(position!=0){
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart for the same receiver instance.
        getActivity().unregisterReceiver(receiver);
    }
}
