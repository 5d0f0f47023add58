/*
 * Shows the images stored under "images/Winter" in a three-column grid, loading them 15 at a time
 * from the Firebase database as the user scrolls to the end. Loaded items are kept in a static
 * list, so a later view of this fragment reuses them and skips the first query. A scroll listener
 * does two jobs: it triggers the next page through getImages, guarded by isLoading, and it shows
 * or hides the back-to-top button from the scroll direction. Tapping an item checks connectivity,
 * may show an interstitial ad first, then opens the image slider with the item's fields. The
 * tapped index is also kept statically, and onStart scrolls back to it.
 */
package com.dradaza.ultra.ui_bottom.Winter;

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

public class WinterFragment extends Fragment {

    /**
     * Static, so it outlives this fragment's views and is shared by every instance; getImages
     * reads the key of its last element to find where the next page starts.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    public RecyclerView recyclerView;
    ProgressBar progressBar;
    GridLayoutManager layoutManager;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    HomeRecyclerAdapter homeRecyclerAdapter;
    private InterstitialAd mInterstitialAd;
    /**
     * Previous first visible position, compared on each scroll to tell whether the grid is moving
     * up or down.
     */
    int last = 0;
    /**
     * Index of the last tapped item; onStart scrolls back to it when it is not 0.
     */
    private static int position;
    /**
     * control is true while the back-to-top button is shown by the scroll logic; isLoading blocks
     * a second page request until the current one finishes.
     */
    boolean control = true, isLoading = false;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    /**
     * Registered in onStart and unregistered in onStop, so each start is matched by one stop.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winter, container, false);
        gettopbtn = view.findViewById(R.id.winter_top);
        refreshLayout = view.findViewById(R.id.winter_refreshlayout);
        recyclerView = view.findViewById(R.id.gridview_winter);
        progressBar = view.findViewById(R.id.winter_progressbar);

        layoutManager  = new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewMargin decoration = new RecyclerViewMargin(4, 3);
        recyclerView.addItemDecoration(decoration);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(itemDecoration);

        // An empty cache means nothing has been loaded yet, so the first page is fetched;
        // otherwise the cached list is shown at once.
        if(imageModels.isEmpty()) {
            databaseReference.child("images").child("Winter").limitToFirst(15).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An empty result still sets an adapter over the empty list; the scroll
                    // listener's isEmpty check then keeps paging from ever starting.
                    if(!dataSnapshot.hasChildren()){
                        progressBar.setVisibility(View.GONE);
                    }
                    // The adapter is built over this same list instance, so items that getImages
                    // appends to it appear after notifyDataSetChanged.
                    imageModels = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ImageModel imageModel = snapshot.getValue(ImageModel.class);
                        imageModels.add(imageModel);
                    }
                    homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(homeRecyclerAdapter);
                    isLoading = false;
               }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On failure the list stays empty, so paging stays off and the next creation
                    // of the view tries the first query again.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(recyclerView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();

                    isLoading = false;
                }
            });
        }else{
            progressBar.setVisibility(View.GONE);
            homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
            recyclerView.setAdapter(homeRecyclerAdapter);
            isLoading = false;
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Builds a new adapter over the current list without querying the database again.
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
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Counts come from the grid's layout manager, so they are in items, not rows.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if (!imageModels.isEmpty()) {
                    if (!isLoading) {
                        // Example: with 15 items, the first visible at 9 and 6 visible, 9 + 6 = 15
                        // >= 15, so the next page is requested; the >= 0 check skips the -1
                        // returned when no item is laid out.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0) {
                            getImages();
                        }
                    }
                }
                    // Scrolling up past item 8 while the button is hidden shows it, e.g. last 20
                    // and now 18; control then becomes true, so the next upward step does not show
                    // it again.
                    if (layoutManager.findFirstVisibleItemPosition() < last && !control) {
                        if (layoutManager.findFirstVisibleItemPosition() > 8) {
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
                    } if ((layoutManager.findFirstVisibleItemPosition() > last && control) || layoutManager.findFirstVisibleItemPosition() < 8) {
                        gettopbtn.setVisibility(View.GONE);
                        control = false;
                    }

                    // Read after both checks so each scroll compares against the position of the
                    // previous scroll.
                    last = layoutManager.findFirstVisibleItemPosition();

            }
        });

        // One ad is requested per view creation; a fresh one is requested after each ad is closed.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView , new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick( View view, int position) {
                        ConnectivityManager cManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
                        // No active network means no slider is opened; only the snackbar is shown.
                        if (networkInfo == null) {
                            Snackbar snackbar = Snackbar
                                    .make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT);
                            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
                            snackbar.show();
                        } else {
                        // Stored before the ad is shown, so returning to this fragment scrolls
                        // back to the tapped item.
                        WinterFragment.position = position;
                            AllWallpaper.ad_count++;
                          if(mInterstitialAd.isLoaded()){
                            mInterstitialAd.show();
                                // The slider is opened only when the ad closes, so the ad always
                                // appears before the image.
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent = new Intent(getContext(), OnImageSlider.class);
                                        intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                        intent.putExtra("key", imageModels.get(position).getKey());
                                        intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                        intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                        intent.putExtra("category", imageModels.get(position).getCategory());
                                        // The slider receives a 1-based position and the count
                                        // loaded so far, e.g. the third tile gives position 3 and
                                        // size 15 after the first page.
                                        intent.putExtra("position", position + 1);
                                        intent.putExtra("size", imageModels.size());
                                        intent.putExtra("imagesize", imageModels.get(position).getSize());
                                        // Requests the next ad before leaving, so a later tap can
                                        // show one.
                                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slidein, R.anim.slideout);
                                    }
                                });
                        }else {
                              // No ad is ready, so the slider is opened straight away with the
                              // same extras.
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
                    }
                    @Override public void onLongItemClick(View view, int position) { }
                })
        );
        return view;
    }

    /**
     * Needs a non-empty list and an adapter over it, which the scroll listener's checks ensure
     * before calling this.
     */
    private void getImages() {
        isLoading = true;
        // Example: with 15 items loaded, the query starts at the key of item 14 and returns it
        // again plus up to 14 newer children, so each page adds at most 14 new items.
        databaseReference.child("images").child("Winter").orderByKey().limitToFirst(15)
                .startAt(imageModels.get(homeRecyclerAdapter.getItemCount() - 1).getKey())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // If the snapshot holds no new item, isLoading stays true and no later
                        // scroll starts another page fetch.
                        if (dataSnapshot.getChildrenCount() > 1) {
                            // startAt includes the last loaded item again, so drop it before appending
                            imageModels.remove(homeRecyclerAdapter.getItemCount() - 1);
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                ImageModel imagesModel = snapshot.getValue(ImageModel.class);
                                imageModels.add(imagesModel);
                            }
                            // Redraws from the mutated shared list; no new adapter is needed
                            // because the adapter holds this list.
                            homeRecyclerAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed page clears isLoading, so the next scroll to the end retries
                        // the same page.
                        isLoading = false;
                    }
                });
    }
    private void Refresh_Data() {
        // The adapter is replaced over the same cached list, which redraws the grid from what is
        // already loaded.
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext(), imageModels);
        recyclerView.setAdapter(homeRecyclerAdapter);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for Wi-Fi state broadcasts only while the fragment is started.
        IntentFilter filter=new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        getActivity().registerReceiver(receiver,filter);
        // Position 0 is skipped because a new grid already starts at the top.
        if(WinterFragment.position!=0)
            recyclerView.scrollToPosition(WinterFragment.position);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart; unregistering a receiver that was never
        // registered throws, so the two must stay matched.
        getActivity().unregisterReceiver(receiver);
    }

    }
