/*
 * Shows the wallpapers under images/Others in Firebase Realtime Database as a three-column grid,
 * loading 15 per page and requesting more when the grid is scrolled to its end. The items sit in a
 * static list, so a new view or instance reuses them and skips the first query. A static index
 * keeps the last tapped item, and onStart scrolls back to it. A tap checks for a network, may show
 * an interstitial ad, then starts OnImageSlider with the item's fields, and a wifi-state receiver
 * is registered only between onStart and onStop.
 */
package com.dradaza.ultra.ui_bottom.Others;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

public class OthersFragment extends Fragment {
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;

    /**
     * Static, so the loaded items survive view and fragment recreation; it is replaced by the
     * first query and grown in place by getImages.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * Last tapped index, static and so shared by all OthersFragment instances but separate from
     * NeonFragment's; onStart returns to it unless it is 0.
     */
    private static int position;
    /**
     * last is the first visible position from the previous scroll event, used to tell up from
     * down; control is true while the scroll logic has the back-to-top button shown.
     */
    int last=0;boolean control=true;
    /**
     * Guards against starting a second page query while one is still pending.
     */
    boolean isLoading=false;
    DatabaseReference databaseReference;
    HomeRecyclerAdapter homeRecyclerAdapter;
    StorageReference storageReference ;
    private InterstitialAd mInterstitialAd;
    private wifiStateReceiver receiver;

    /**
     * Root references and the receiver are built once per instance, ahead of any view.
     */
    public OthersFragment() {
        // Required empty public constructor

        databaseReference= FirebaseDatabase.getInstance().getReference();
        storageReference= FirebaseStorage.getInstance().getReference();

        receiver=new wifiStateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {

        View v=inflater.inflate(R.layout.fragment_others, container, false);
        gettopbtn=(FloatingActionButton)v.findViewById(R.id.others_top);
        refreshLayout=(SwipeRefreshLayout)v.findViewById(R.id.others_refreshlayout);
        recyclerView=(RecyclerView)v.findViewById(R.id.gridview_others);
        progressBar=(ProgressBar)v.findViewById(R.id.others_progressbar);

        // onScrolled reads this manager's child count, item count and first visible position to
        // decide when to page.
        layoutManager=new GridLayoutManager(getContext(),3);

        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4,3);
        recyclerView.addItemDecoration(decoration);


        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Only a cold start with an empty static list runs the first-page query; otherwise the
        // held items are shown directly.
        if (imageModels.isEmpty())
        {
            databaseReference.child("images").child("Others").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // An empty node only hides the spinner here; an adapter over the empty list is
                    // still installed below.
                    if (!snapshot.hasChildren())
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A new list replaces the static one, so the adapter wraps exactly the items
                    // of this page.
                    imageModels= new ArrayList<>();
                    for(DataSnapshot postSnapShot :snapshot.getChildren())
                    {   ImageModel imageModel = postSnapShot.getValue(ImageModel.class);
                        imageModels.add(imageModel);

                    }
                    homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                // On failure the error message is shown in a toast and the list stays empty, so
                // the next view creation will query again.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading=false;
                }
            });

        }
        else
        {

            progressBar.setVisibility(View.GONE);
            // The adapter field belongs to the instance, so a fresh fragment sees null here while
            // the static list is full, and builds an adapter over that list.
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

                // Paging fires once visible children plus the first visible index reach the total.
                // Example: 15 items with 12 visible and first visible 3 gives 15 >= 15, so
                // getImages runs, and isLoading holds further calls until it answers.
                int current_items = layoutManager.getChildCount();
                int total_items = layoutManager.getItemCount();
                int scrolled_out_items = layoutManager.findFirstVisibleItemPosition();
                // getImages reads the last list item, so the list must not be empty; the
                // scrolled_out_items >= 0 test skips the -1 returned when nothing is visible.
                if(!imageModels.isEmpty())

                {if (!isLoading && (current_items + scrolled_out_items >= total_items) && scrolled_out_items >= 0) {
                    getImages();
                }}




                //show button
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    // Appears only while hidden, when scrolling up, and once past position 8; the
                    // listener set here also hides it after jumping to the top.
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
                //hide button
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    // Hidden on a downward scroll while shown, or whenever the first visible
                    // position drops below 8; exactly 8 changes nothing unless scrolling down.
                    // Example: 20 then 17 shows it, then 18 hides it.
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }

                last = layoutManager.findFirstVisibleItemPosition();
            }
        });




        // An interstitial is requested up front so the first tap may show it; a new one is
        // requested each time one is closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Null active network info counts as offline; the tap then only shows a snackbar.
                ConnectivityManager connectivityMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityMan.getActiveNetworkInfo() == null) {
                    Snackbar snackbar = Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE);
                    snackbar.show();
                }
                else {

                    // Saved before leaving so onStart can bring this item back into view.
                    OthersFragment.position =position;

                    // Static counter on AllWallpaper, incremented by this fragment and
                    // NeonFragment on each tap with a network.
                    AllWallpaper.ad_count++;

                    // A ready ad delays the slider until the ad is closed; with no ad it starts at
                    // once.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                intent.putExtra("key", imageModels.get(position).getKey());
                                intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                intent.putExtra("category", imageModels.get(position).getCategory());
                                // The position extra is 1-based, sent with the current list size;
                                // index 9 of 30 items sends 10 and 30.
                                intent.putExtra("position", position + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());
                                // Requests the next ad before leaving so a later tap can show one.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);

                            }
                        });
                    } else {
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
                        getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);

                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));



        return v;

    }



    /**
     * Next page of 15 by key, starting at the last loaded key. If the snapshot holds no new item,
     * isLoading is never cleared, so paging stops for the rest of this instance.
     */
    private void getImages() {
        isLoading = true;

        // Ordered by key and starting at the last held key, so the page normally begins with that
        // same key and adds up to 14 new ones.
        databaseReference.child("images").child("Others").orderByKey().limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A count above one means at least one new key arrived. Example: 29 items
                        // ending at k29; the result holds k29 to k43, the old k29 is dropped and
                        // 15 are appended, giving 43.
                        if(snapshot.getChildrenCount() > 1)
                        {imageModels.remove(homeRecyclerAdapter.getItemCount() - 1); //startAt returns the last item again, drop the old copy

                            for(DataSnapshot postSnapShot :snapshot.getChildren())
                            {
                                ImageModel imageModel = postSnapShot.getValue(ImageModel.class);
                                imageModels.add(imageModel);

                            }
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);

                            isLoading = false;}
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        // Reset on error so a later scroll can try this page again.
                        isLoading=false;
                    }
                });


    }




    /**
     * Used by pull-to-refresh; it only binds a new adapter over the same static list and stops the
     * spinner, without querying.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter=new HomeRecyclerAdapter(getContext(),imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // register for wifi changing
        IntentFilter filter=new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        // Paired with the unregister call in onStop; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver,filter);

        // Position 0 needs no scroll because the grid already starts there.
        if(position != 0)
        {
            recyclerView.scrollToPosition(position);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
