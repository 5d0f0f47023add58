/*
 * Shows a three-column grid of wallpaper entries read from the "images/Technologies" node of the
 * Firebase Realtime Database, fifteen at a time, and appends the next page when the user scrolls
 * to the end. The entries live in the static imageModels list, which outlives the view, so a
 * recreated view reuses it instead of querying again; onCreateView, getImages and Refresh_Data all
 * work on that one list. A tap checks connectivity, bumps a shared counter, shows an interstitial
 * ad if one is ready, then starts OnImageSlider with the tapped entry's fields. The static
 * position lets onStart scroll back to the last tapped tile, and a Wi-Fi state receiver is
 * registered in onStart and unregistered in onStop.
 */
package com.dradaza.ultra.ui_bottom.Technologies;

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

public class TechnologiesFragment extends Fragment {

    public RecyclerView recyclerView;
    /**
     * Root database reference; both the first-page query and the paging query in getImages are
     * built from it by child paths.
     */
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    HomeRecyclerAdapter homeRecyclerAdapter;
    /**
     * Static, so the loaded entries survive view and fragment recreation and are shared by every
     * instance of this class; the isEmpty check in onCreateView relies on this to skip a reload,
     * and the tap handler reads entries from it by the tapped index.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    FloatingActionButton gettopbtn;
    int last = 0;
    /**
     * isLoading is true while a paging query is pending and keeps the scroll listener from
     * starting a second one; getImages sets it and the query callbacks clear it.
     */
    boolean control = true, isLoading = false;
    /**
     * Static, so the last tapped index survives while OnImageSlider is in front; zero is both the
     * default and the first tile, and onStart skips the scroll in that case.
     */
    private static int position;
    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_technologies, container, false);

        gettopbtn = view.findViewById(R.id.technologies_top);

        refreshLayout = view.findViewById(R.id.technologies_refreshlayout);

        recyclerView = view.findViewById(R.id.gridview_technologies);

        progressBar = view.findViewById(R.id.technologies_progressbar);

        layoutManager = new GridLayoutManager(getContext(), 3);

        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);

        recyclerView.addItemDecoration(decoration);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);

        recyclerView.addItemDecoration(itemDecoration);

        //NOTE: load wallpapers if the list is empty
        if (imageModels.isEmpty()) {

            //TODO: load wallpapers from firebase
            databaseReference.child("images").child("Technologies").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                // Builds a fresh list from at most fifteen children and installs a new adapter
                // over it; with no children the list stays empty, so the scroll listener's isEmpty
                // check keeps paging off.
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (!snapshot.hasChildren()) {
                        //TODO: hide progress bar if no image
                        progressBar.setVisibility(View.GONE);
                    }

                    // Assigning a new list instead of appending means a repeated first load never
                    // doubles entries.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        // The database SDK maps each child's fields onto ImageModel by property
                        // name, so stored field names must match its getters and setters.
                        ImageModel imageModel = postSnapshot.getValue(ImageModel.class);

                        imageModels.add(imageModel);

                    }

                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);

                    //TODO: hide progress bar after imgae loaded
                    progressBar.setVisibility(View.GONE);

                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // On failure the list stays empty, so scrolling starts no paging query; a
                    // later view creation will retry the first load.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();

                    isLoading = false;

                }
            });

        } else {
            //TODO: hide progress bar if the list is not empty
            progressBar.setVisibility(View.GONE);
            // The list was filled by an earlier view, so it is reused without any network call,
            // keeping pages already added by getImages.
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;

        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                //TODO: reload image to the recyclerview
                Refresh_Data();
            }
        });

        gettopbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain jump to the top; the listener set inside onScrolled later replaces this
                // one and also hides the button.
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

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                /*NOTE:LOGIC FOR LOAD MORE WALLPAPERS */
                if (!imageModels.isEmpty()) {
                    // Loads the next page once the last item is on screen: with 15 items, first
                    // visible index 6 and 9 attached children, 6 + 9 = 15 >= 15 calls getImages.
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out, which the
                    // last check excludes.
                    if (!isLoading && (visibleItemCount + pastVisibleItem >= totalItemCount) && pastVisibleItem >= 0) {
                        getImages();

                    }

                }


                //TODO: SHOW GET TOP BUTTON WHEN SCROLLING UP PAST POSITION 8
                // TODO: control tells whether the button is shown, last is the previous first visible position
                if (layoutManager.findFirstVisibleItemPosition() < last) {
                    // Scrolling up while the button is hidden and the first visible index is above
                    // 8 shows it; setting control to true stops this block from running again on
                    // every later upward scroll.
                    if (!control && layoutManager.findFirstVisibleItemPosition() > 8) {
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

                }

                // Hides the button when scrolling down while it is shown, or whenever the first
                // visible index is below 8; for example last 20, now 22 with control true hides it
                // and sets control false. At exactly 8 neither branch changes the button.
                if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Saved after both checks so each comparison uses the position from the previous
                // scroll event.
                last = layoutManager.findFirstVisibleItemPosition();

            }
        });

        //NOTE: Integrating ADMOB ads in the application//
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The first ad is requested at view creation so it may be ready by the first tap.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {

                //TODO: making sure that the user has an internet connection before opening the wallpaper
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network is the only case that blocks opening; a
                // connected-but-offline network still proceeds.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    Snackbar.make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();

                    return;
                }


                // Kept for onStart, which scrolls back to this tile when the fragment returns.
                position = i;
                AllWallpaper.ad_count++;

                // When an ad is ready the slider opens only after the user closes it; otherwise it
                // opens at once with the same extras.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            Intent intent = new Intent(getContext(), OnImageSlider.class);

                            intent.putExtra("imageurl", imageModels.get(i).getImageurl());
                            intent.putExtra("key", imageModels.get(i).getKey());
                            intent.putExtra("downloads", imageModels.get(i).getDownloads());
                            intent.putExtra("hasadv", imageModels.get(i).getHasadv());
                            intent.putExtra("category", imageModels.get(i).getCategory());
                            // The extra is one-based while imageModels is zero-based: tapping the
                            // first tile sends position 1, with size equal to the number of
                            // entries loaded so far.
                            intent.putExtra("position", i + 1);
                            intent.putExtra("size", imageModels.size());
                            intent.putExtra("imagesize", imageModels.get(i).getSize());
                            // An interstitial object must load again after being shown before it
                            // can show another ad, so the next ad is requested here.
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            startActivity(intent);

                            getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                        }
                    });

                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");

                    Intent intent = new Intent(getContext(), OnImageSlider.class);
                    intent.putExtra("imageurl", imageModels.get(i).getImageurl());
                    intent.putExtra("key", imageModels.get(i).getKey());
                    intent.putExtra("downloads", imageModels.get(i).getDownloads());
                    intent.putExtra("hasadv", imageModels.get(i).getHasadv());
                    intent.putExtra("category", imageModels.get(i).getCategory());
                    intent.putExtra("position", i + 1);
                    intent.putExtra("size", imageModels.size());
                    intent.putExtra("imagesize", imageModels.get(i).getSize());

                    startActivity(intent);

                    getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);

                }

            }

            @Override
            public void onLongItemClick(View view, int i) {

            }
        }));

        return view;
    }

    /**
     * Next page ordered by key, starting at the key of the last item shown; startAt is inclusive,
     * so that item comes back as the first row and each call adds at most fourteen new entries.
     * With 15 loaded, the last one is removed and 15 rows appended, giving 29.
     */
    private void getImages() {
        // Set before the query is sent so scroll events during the round trip cannot start another
        // request.
        isLoading = true;


        databaseReference.child("images").child("Technologies").orderByKey().limitToFirst(15).startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // On a result with no new item isLoading stays true, so later scrolls never trigger
                // another fetch.
                if (snapshot.getChildrenCount() > 1) {

                    // Drops the current last item because the query returns it again as its first
                    // row. This keeps the list free of that duplicate. It runs only when the query
                    // returned new rows.
                    imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        ImageModel imageModel = postSnapshot.getValue(ImageModel.class);

                        imageModels.add(imageModel);

                    }
                    // The whole data set is announced as changed because one removal and several
                    // appends shift positions together.
                    homeRecyclerAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Clearing the guard on failure lets the next scroll to the end retry the same
                // page.
                isLoading = false;
            }
        });

    }


    //Re-load data to the adapter by this method
    private void Refresh_Data() {

        // Only wraps the in-memory list in a new adapter; no query is sent, so entries added on
        // the server appear only after a later first load into an empty list.
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);

    }

    /**
     * Created with the fragment and paired with the register call in onStart and the unregister
     * call in onStop.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();


    @Override
    public void onStart() {
        super.onStart();

        // Matches only the Wi-Fi state change broadcast action.
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver, intentFilter);
        if (position != 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Must mirror the registration in onStart, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }
}
