/*
 * Shows the wallpapers under images/Neon in Firebase Realtime Database as a three-column grid, 15
 * at a time, and fetches the next page when the grid is scrolled to its end. Loaded items live in
 * a static list, so a recreated view reuses them instead of querying again. A static index keeps
 * the last tapped item so onStart can scroll back to it. A tap checks for a network, may show an
 * interstitial ad, then opens OnImageSlider with that item's fields as extras, while a wifi-state
 * receiver is registered only between onStart and onStop.
 */
package com.dradaza.ultra.ui_bottom.Neon;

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

public class NeonFragment extends Fragment {
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;

    /**
     * Static, so it outlives this fragment and its view; onCreateView queries the database only
     * while it is empty, and getImages appends to it in place.
     */
    public static ArrayList<ImageModel> imageModels=new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * Index of the last tapped item, static and so shared by every NeonFragment instance; onStart
     * scrolls back to it unless it is 0.
     */
    private static int position;
    /**
     * last holds the first visible position from the previous scroll event, so comparing against
     * it gives the scroll direction; control is true while the scroll logic has the back-to-top
     * button shown.
     */
    int last=0;boolean control=true;
    /**
     * True while a page request is in flight, so repeated scroll events at the end do not start
     * overlapping queries.
     */
    boolean isLoading=false;
    DatabaseReference databaseReference;
    HomeRecyclerAdapter homeRecyclerAdapter;
    StorageReference storageReference ;
    private InterstitialAd mInterstitialAd;
    private wifiStateReceiver receiver;

    /**
     * The database and storage root references and the receiver are made once per instance, before
     * any view exists.
     */
    public NeonFragment() {
        // Required empty public constructor

        databaseReference= FirebaseDatabase.getInstance().getReference();
        storageReference= FirebaseStorage.getInstance().getReference();

        receiver=new wifiStateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {

        View v=inflater.inflate(R.layout.fragment_neon, container, false);
        gettopbtn=(FloatingActionButton)v.findViewById(R.id.neon_top);
        refreshLayout=(SwipeRefreshLayout)v.findViewById(R.id.neon_refreshlayout);
        recyclerView=(RecyclerView)v.findViewById(R.id.gridview_neon);
        progressBar=(ProgressBar)v.findViewById(R.id.neon_progressbar);

        // The paging check in onScrolled reads this manager's child count, item count and first
        // visible position.
        layoutManager=new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4,3);
        recyclerView.addItemDecoration(decoration);


        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A non-empty static list means data was already loaded, so the first-page query runs only
        // on a cold start.
        if (imageModels.isEmpty())
        {
            databaseReference.child("images").child("Neon").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // With no children the spinner is hidden here, and the code below still
                    // installs an adapter over the empty list.
                    if (!snapshot.hasChildren())
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A fresh list replaces the static one, so the adapter built next wraps
                    // exactly this page's items.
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

                // The spinner is hidden and the database error message is shown as a toast; the
                // list stays empty, so the next view creation queries again.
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
            // homeRecyclerAdapter is an instance field, so a new fragment instance reaches here
            // with null even though the static list is filled, and an adapter is built over that
            // list.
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

                // Paging fires when visible children plus the first visible index reach the item
                // count. Example: 15 items, 12 visible children, first visible 3 gives 12 + 3 >=
                // 15, so getImages runs, and isLoading blocks repeats until it answers.
                int current_items = layoutManager.getChildCount();
                int total_items = layoutManager.getItemCount();
                int scrolled_out_items = layoutManager.findFirstVisibleItemPosition();
                // getImages reads the last item of the list, so it needs at least one; the
                // scrolled_out_items >= 0 test skips the -1 returned when nothing is visible.
                if(!imageModels.isEmpty())

                {if (!isLoading && (current_items + scrolled_out_items >= total_items) && scrolled_out_items >= 0) {
                    getImages();
                }}




                //show button
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
                    // Shown only when scrolling up, while hidden, and past position 8; the click
                    // listener set here also hides the button after jumping to the top.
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
                    // Hidden when scrolling down while shown, or whenever the first visible
                    // position is below 8; at exactly 8 neither branch fires unless scrolling
                    // down. Example: first visible 20 then 17 shows the button, then 18 hides it.
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }

                last = layoutManager.findFirstVisibleItemPosition();
            }
        });



        // One interstitial is requested up front so it may be ready by the first tap; a new one is
        // requested after each is closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // No active network info is taken as no connection; the tap then only shows a
                // snackbar and nothing opens.
                ConnectivityManager connectivityMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityMan.getActiveNetworkInfo() == null) {
                    Snackbar snackbar = Snackbar.make(view,"Check Internet Connection",Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE);
                    snackbar.show();
                }
                else {

                    // Stored before navigating so onStart can scroll back to this item on return.
                    NeonFragment.position =position;

                    // Static counter on AllWallpaper; this fragment and OthersFragment both
                    // increment it on every tap with a network.
                    AllWallpaper.ad_count++;

                    // If the ad is ready the slider opens only after the ad is closed; otherwise
                    // it opens at once.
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
                                // Position is sent 1-based alongside the current list size;
                                // tapping index 4 of 30 items sends position 5 and size 30.
                                intent.putExtra("position", position + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());
                                // The next ad is requested before leaving so a later tap can show
                                // one.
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
     * Loads the next 15 by key, starting at the last loaded key. isLoading stays true until a
     * callback runs. If the snapshot holds no new item, it stays true and no further page is ever
     * requested.
     */
    private void getImages() {
        isLoading = true;

        // Ordered by key and starting at the last held key, so the result normally repeats that
        // key followed by up to 14 new ones.
        databaseReference.child("images").child("Neon").orderByKey().limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // More than one child means at least one new key. Example: 15 items ending
                        // at key k15; the query returns k15 to k29, the old k15 is removed and all
                        // 15 are appended, giving 29 items with no duplicate.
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

                        // Cleared on error so a later scroll can retry the same page.
                        isLoading=false;
                    }
                });


    }




    /**
     * Called from the pull-to-refresh listener; it rebuilds the adapter over the same static list
     * and fetches nothing new.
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
        // Registered here and unregistered in onStop, so the two calls must stay paired;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver,filter);

        // Position 0 is skipped because the grid already starts at the top.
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
