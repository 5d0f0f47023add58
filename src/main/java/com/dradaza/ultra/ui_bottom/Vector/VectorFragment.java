/*
 * Shows a three-column grid of images read from the "images/Vector" node of the Firebase Realtime
 * Database, fetched in pages of up to fifteen. onCreateView finds the views and runs the first
 * query only when the static list is empty. It then installs the listeners: the scroll listener
 * pages in more items through getImages and shows or hides a scroll-to-top button, and the touch
 * listener opens OnImageSlider for the tapped item, after an interstitial ad when one is loaded.
 * The isLoading flag keeps pages from overlapping, and onStart and onStop pair the registration of
 * a wifi state receiver.
 */
package com.dradaza.ultra.ui_bottom.Vector;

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

public class VectorFragment extends Fragment {

    public RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    /**
     * Static, so the loaded list survives the view being recreated. onCreateView skips the first
     * query when this list already holds items and binds a new adapter to it.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    /**
     * Static adapter position of the last tapped item; onStart scrolls back to it, treating 0 as
     * nothing to restore.
     */
    private static int position;
    private InterstitialAd mInterstitialAd;
    SwipeRefreshLayout refreshLayout;
    HomeRecyclerAdapter homeRecyclerAdapter;
    FloatingActionButton gettopbtn;
    /**
     * First visible position seen by the previous onScrolled call; comparing it with the current
     * one tells the scroll direction.
     */
    int last = 0;
    /**
     * Tracks whether the scroll-to-top button was last shown (true) or hidden (false), so each
     * branch in onScrolled fires once per change of direction instead of on every scroll event.
     */
    boolean control = true;

    /**
     * Set while a page query is in flight so onScrolled does not start a second getImages for the
     * same key.
     */
    boolean isLoading = false;


    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    private wifiStateReceiver receiver = new wifiStateReceiver();




    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vector, container, false);

        gettopbtn = view.findViewById(R.id.vector_top);
        refreshLayout = view.findViewById(R.id.vector_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_vector);
        progressBar = view.findViewById(R.id.vector_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(itemDecoration);


        //loads the first images only when the list is still empty
        if (imageModels.isEmpty()) {
            databaseReference.child("images").child("Vector").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (!dataSnapshot.hasChildren()) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // A new list object replaces the old one rather than clearing it, so any
                    // adapter built earlier keeps pointing at the previous list.
                    imageModels = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        ImageModel imageAdapterData = snapshot.getValue(ImageModel.class);
                        imageModels.add(imageAdapterData);
                    }


                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    isLoading = false;
                }
            });
        } else {
            // Reusing the static list shows the items at once and keeps any pages already appended
            // by getImages.
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh_Data fetches nothing; it only rebinds a new adapter to the current list
                // and stops the spinner.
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

                // A page is requested when the last item is on screen: with 15 items, 12 children
                // laid out and first visible position 3, 12 + 3 >= 15 triggers getImages. The >= 0
                // check skips the case where no item is laid out and the position is -1.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0) {
                            getImages();

                        }
                    }
                }


                // The button appears when scrolling up (first visible dropped below last), it is
                // hidden, and the grid is past position 8. For example, last 20, now 18 and
                // control false shows it and sets control to true. This also replaces the click
                // listener set earlier with one that hides the button after jumping.
                if ((layoutManager.findFirstVisibleItemPosition() < last) && !control && layoutManager.findFirstVisibleItemPosition() > 8) {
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
                // visible position is below 8. At exactly 8 neither branch changes it.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }

                // Must run after both checks so they compare against the previous event's
                // position.
                last = layoutManager.findFirstVisibleItemPosition();
            }
        });


        // The ad is requested once per view creation; after each close it is requested again in
        // onAdClosed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                // A null active network means no connection, so the tap only shows a snackbar and
                // nothing else changes.
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE).show();
                    return;
                }

                // Saved in the static field so onStart can restore the scroll position when the
                // user comes back from the slider.
                VectorFragment.position = position;
                // Increments a counter shared through AllWallpaper; this class does not read it.
                AllWallpaper.ad_count = AllWallpaper.ad_count + 1;
                if (mInterstitialAd.isLoaded() ) {
                    mInterstitialAd.show();

                    // The listener is attached after show(), and the slider opens only in
                    // onAdClosed, so navigation waits until the user dismisses the ad. Each tap
                    // with a loaded ad replaces the previous listener.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            Intent intent = new Intent(getContext(), OnImageSlider.class);

                            intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                            intent.putExtra("key", imageModels.get(position).getKey());
                            intent.putExtra("downloads", imageModels.get(position).getDownloads());
                            intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                            intent.putExtra("category", imageModels.get(position).getCategory());
                            // Sent one-based: tapping the third tile, index 2, sends 3. size is
                            // the list length at the moment of the tap, so it grows as more pages
                            // load.
                            intent.putExtra("position", position + 1);
                            intent.putExtra("size", imageModels.size());
                            intent.putExtra("imagesize", imageModels.get(position).getSize());
                            // Requests the next ad so a later tap can show one; without it
                            // isLoaded stays false after the first ad is shown.
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                        }
                    });

                } else {
                    // With no ad ready, the same extras are built and the slider opens at once.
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
                    getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                }


            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));





        return view;

    }


    /**
     * Uses the adapter's count minus one as an index into imageModels, so it relies on that count
     * matching imageModels.size(). Called only from onScrolled when the list is non-empty and no
     * page is loading.
     */
    private void getImages() {

        isLoading = true;

        // the page starts at the last loaded key, so that item is dropped before appending
        databaseReference.child("images").child("Vector").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When the page brings no new item, isLoading stays true, so onScrolled never asks
                // for another page until a cancel or a new view resets it.
                if (snapshot.getChildrenCount() > 1) {
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        ImageModel homeAdapterData = snapshot1.getValue(ImageModel.class);
                        imageModels.add(homeAdapterData);
                    }
                    // A full data-set change is signalled because one item was removed and several
                    // added in the same pass.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Clearing the flag on failure lets the next scroll event retry the same page.
                isLoading = false;
            }
        });


    }


    /**
     * Rebinding a new adapter to the existing list redraws what is already loaded without querying
     * the database again.
     */
    private void Refresh_Data() {

        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);


    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver gets wifi state broadcasts
        // only while the fragment is started.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);



        // onStart runs after onCreateView, so recyclerView already exists here. The jump uses the
        // stored adapter position, which may not be laid out yet if the list was rebuilt with
        // fewer items.
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Has to match the registerReceiver call in onStart; the two calls keep the registrations
        // balanced across each start and stop.
        getActivity().unregisterReceiver(receiver);
    }
}
