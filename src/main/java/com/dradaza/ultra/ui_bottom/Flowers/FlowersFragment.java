/*
 * Shows a three-column grid of wallpaper images read from the "Flowers" node under "images" in
 * Firebase Realtime Database, loading 15 at a time and fetching the next page when the user
 * scrolls to the end. The image list is a static field, so a recreated view reuses the loaded
 * items instead of querying again. Scrolling toggles a back-to-top button, and tapping an item
 * opens OnImageSlider with that image's fields, first showing an interstitial ad when one is
 * loaded. onStart registers a Wi-Fi state receiver that onStop unregisters, and onStart also
 * scrolls back to the last tapped item.
 */
package com.dradaza.ultra.ui_bottom.Flowers;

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

public class FlowersFragment extends Fragment {

    /**
     * Set on the first load and again on refresh; getImages reads its item count to find the last
     * loaded key, so it must be set before a page request runs.
     */
    HomeRecyclerAdapter homeRecyclerAdapter;
    GridLayoutManager layoutManager;
    /**
     * First visible position from the previous onScrolled call; comparing against it tells whether
     * the user is scrolling up or down.
     */
    int last = 0;
    /**
     * True while the back-to-top button is shown, and also at start; false once it has been
     * hidden, so show and hide each run only once per change of direction.
     */
    boolean control = true;
    /**
     * Static, so loaded items outlive this fragment's view and are shared by every instance;
     * indexes here are the grid positions used on tap.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    /**
     * Set by getImages and cleared in its callbacks, so scrolling cannot start a second page
     * request while one is pending.
     */
    boolean isLoading = false;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    SwipeRefreshLayout refreshLayout;
    /**
     * Static index of the last tapped item; onStart scrolls back to it, and 0 skips the scroll.
     */
    private static int position;
    public RecyclerView recyclerView;
    private wifiStateReceiver receiver = new wifiStateReceiver();
    private InterstitialAd mInterstitialAd;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_flowers, container, false);



        gettopbtn=(FloatingActionButton)view.findViewById(R.id.flowers_top);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.flowers_refreshlayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.gridview_flowers);
        progressBar=(ProgressBar)view.findViewById(R.id.flowers_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Only an empty list triggers the first query for 15 children; otherwise the cached items
        // are shown at once with no database call.
        if (imageModels.isEmpty()) {
            databaseReference.child("images").child("Flowers").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Assigns a new list instead of clearing the old one, so the static field then
                    // refers to the freshly loaded items only.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ImageModel model = snapshot.getValue(ImageModel.class);
                        imageModels.add(model);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
                // Cached path: no request is pending, so the spinner is hidden and loading is
                // cleared immediately.
                progressBar.setVisibility(View.GONE);
                homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                recyclerView.setAdapter(homeRecyclerAdapter);
                isLoading=false;


        }
        // A swipe does not query the database; Refresh_Data only rebinds the items already loaded
        // and stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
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
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // End-of-list check, for example 15 items, first visible 9 and 6 visible children
                // gives 9 + 6 >= 15, so the next page is requested; the >= 0 test excludes
                // RecyclerView.NO_POSITION (-1).
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (!imageModels.isEmpty() && !isLoading && visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                    getImages();

                }
                // Shows the button only when scrolling up, while it is hidden, and past position 8
                // (below the third row of three); the click listener is replaced so a tap also
                // hides the button.
                if (layoutManager.findFirstVisibleItemPosition() < last && !control && layoutManager.findFirstVisibleItemPosition() > 8)

                {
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
                // Hides the button when scrolling down while it is shown, or whenever the first
                // visible item is above position 8; at exactly 8 neither branch runs.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }

                // Stored last so both checks above compare against the previous scroll event, not
                // this one.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // Ad Mob Interstitial
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        //on image click get Additional Details of it
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // Only checks that some active network exists; without one, the Snackbar below is
                // shown and nothing opens.
                ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // Saved so that onStart, after returning from the slider, scrolls the grid
                    // back to this item.
                    FlowersFragment.position = position;
                    // Increments a counter held as a static field on AllWallpaper; this fragment
                    // does not read it.
                    AllWallpaper.ad_count++;

                    // With an ad ready, the slider opens only after the ad closes; the listener is
                    // attached right after show and captures the tapped position.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {

                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                intent.putExtra("key", imageModels.get(position).getKey());
                                intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                                intent.putExtra("category", imageModels.get(position).getCategory());
                                // Sent one-based, so tapping index 0 sends 1.
                                intent.putExtra("position", position+1);
                                // Count of items loaded so far, not of all images in the database.
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());
                                // Requests the next ad so a later tap can show one.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);
                            }
                        });
                    }
                    else {
                        // No ad ready yet: opens the slider straight away with the same extras as
                        // the ad path.
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                        intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                        intent.putExtra("key", imageModels.get(position).getKey());
                        intent.putExtra("downloads", imageModels.get(position).getDownloads());
                        intent.putExtra("hasadv",imageModels.get(position).getHasadv());
                        intent.putExtra("category", imageModels.get(position).getCategory());
                        intent.putExtra("position", position+1);
                        intent.putExtra("size", imageModels.size());
                        intent.putExtra("imagesize", imageModels.get(position).getSize());


                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slidein,R.anim.slideout);
                    }
                }

                else {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));

        return view;
    }

    /**
     * Pages by key: startAt the last loaded key with limit 15 returns that key again plus up to 14
     * new ones. For example, with 15 items ending at key K15, the reply is K15 to K29, K15 is
     * removed and all 15 are appended, giving 29 items with no duplicate.
     */
    private void getImages() {
        isLoading = true;

        databaseReference.child("images").child("Flowers").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A reply with one child or fewer holds only the anchor key, so nothing is added
                // and isLoading stays true, which stops further page requests from scrolling.
                if (snapshot.getChildrenCount() > 1) {
                    // Removes the anchor before appending, since the reply contains it again as
                    // its first child.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        ImageModel model = ds.getValue(ImageModel.class);
                        imageModels.add(model);
                    }
                    homeRecyclerAdapter.notifyDataSetChanged();
                     progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Clears the guard on failure so a later scroll can retry the page.
                isLoading = false;
            }
        });
    }
    /**
     * Builds a new adapter over the current list without fetching; its only other effect is to end
     * the swipe spinner.
     */
    private void Refresh_Data() {
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);


    }
    @Override
    public void onStart() {
        super.onStart();
        //start listening for changes in internet connection
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onStop, so the receiver is active only while the
        // fragment is started.
        getActivity().registerReceiver(receiver, filter);
        // Skipped when position is 0, which covers both no tap yet and a tap on the first item.
        if (position != 0)
            recyclerView.scrollToPosition(position);
    }

    @Override
    public void onStop() {
        super.onStop();
        //stop listening for changes in internet connection
        getActivity().unregisterReceiver(receiver);
    }
}
