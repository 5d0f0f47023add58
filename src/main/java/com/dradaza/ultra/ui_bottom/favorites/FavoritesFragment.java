/*
 * Shows the signed-in user's favorite images from "favorites/<user key>" in the Firebase database
 * as a grid, or a no-favorites message when there is no user key or no entries. The list is kept
 * statically, so a later view reuses it without a query, while pull-to-refresh always re-reads the
 * database. Scroll direction decides whether the back-to-top button shows. Tapping an item checks
 * connectivity, may show an interstitial ad, then opens the image slider with the item's fields
 * and a marker that it came from favorites. The tapped index is kept statically so onStart can
 * return to it.
 */
package com.dradaza.ultra.ui_bottom.favorites;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.dradaza.ultra.MainActivity;
import com.dradaza.ultra.R;
import com.dradaza.ultra.Slider.OnImageSlider;
import com.dradaza.ultra.ui_bottom.home.AllWallpaper;
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    /**
     * Static, so every instance shares it and it survives view recreation; the adapters and click
     * handlers all index into it.
     */
    public static ArrayList<ImageModel> imageModels = new ArrayList<>();
    GridView gridView;
    TextView nofav;
    String phonenumber;
    FloatingActionButton gettopbtn;
    SwipeRefreshLayout refreshLayout;
    /**
     * Index of the last tapped item, restored with setSelection in onStart when it is not 0.
     */
    private static int position;
    int last = 0;
    /**
     * last holds the previous first visible item and control is true while the back-to-top button
     * is shown by the scroll logic.
     */
    boolean control = true;
    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    StorageReference storageReference = FirebaseStorage.getInstance().getReference();
    private wifiStateReceiver receiver = new wifiStateReceiver();
    private InterstitialAd mInterstitialAd;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        gettopbtn = view.findViewById(R.id.favorites_top);
        refreshLayout = view.findViewById(R.id.favorites_refreshlayout);
        gridView = view.findViewById(R.id.gridview_favorites);
        nofav = view.findViewById(R.id.favorites_nofav);
        // Sets hardware acceleration on the host activity's whole window, not just this grid.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Without a user key there is nothing to look up, so the message is shown and no query is
        // made.
        if(MainActivity.USERKEY!=null) {
            // A non-empty cache from an earlier view is shown directly with no network call.
            if (!imageModels.isEmpty()) {
                GridFavAdapter gridFavAdapter = new GridFavAdapter(getContext(), R.layout.row_favorites, imageModels);
                view.findViewById(R.id.favorites_progressbar).setVisibility(View.GONE);
                gridView.setAdapter(gridFavAdapter);
            } else {
                databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // No entries: the spinner is hidden and the message shown, but an adapter
                        // over the empty list is still set below.
                        if (!dataSnapshot.hasChildren()) {
                            view.findViewById(R.id.favorites_progressbar).setVisibility(View.GONE);
                            nofav.setVisibility(View.VISIBLE);
                        }
                        // Replaces the shared list with a new instance, so the adapter and later
                        // clicks use the freshly read entries.
                        imageModels = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            ImageModel imageModel = snapshot.getValue(ImageModel.class);
                            imageModels.add(imageModel);
                        }

                        GridFavAdapter gridFavAdapter = new GridFavAdapter(getContext(), R.layout.row_favorites, imageModels);
                        view.findViewById(R.id.favorites_progressbar).setVisibility(View.GONE);
                        gridView.setAdapter(gridFavAdapter);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure the cache stays empty, so the next creation of the view
                        // queries again.
                        view.findViewById(R.id.favorites_progressbar).setVisibility(View.GONE);
                        Toast.makeText(view.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }else {
            view.findViewById(R.id.favorites_progressbar).setVisibility(View.GONE);
            nofav.setVisibility(View.VISIBLE);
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

                // Jumps to the first item without animation.
                gridView.setSelection(0);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible item; scrolling up past item 6 while the button is hidden
                // shows it, e.g. last 12 and now 10, and control then becomes true.
                if (i < last && !control && i > 6) {
                        gettopbtn.setVisibility(View.VISIBLE);
                        gettopbtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                gridView.setSelection(0);
                                gettopbtn.setVisibility(View.GONE);
                            }
                        });
                        control = true;
                    }else if((i > last && control)||i<6){
                    gettopbtn.setVisibility(View.GONE);
                    control = false;
                }
                // Stored on every callback so the next call compares against this position.
                last = i;
            }
        });

        // One ad is requested per view creation and another after each ad closes.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    ConnectivityManager cManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
                    // No active network: only the snackbar is shown and the slider is not opened.
                    if (networkInfo == null) {
                        Snackbar snackbar = Snackbar
                                .make(view, "Check Internet Connection", Snackbar.LENGTH_SHORT);
                        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
                        snackbar.show();
                    } else {
                        // Stored before navigating, so onStart can bring the grid back to this
                        // item.
                        FavoritesFragment.position = position;
                        AllWallpaper.ad_count++;
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            // The slider opens when the ad is closed, so the user sees the ad
                            // before the image.
                            mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(getContext(), OnImageSlider.class);
                                intent.putExtra("imageurl", imageModels.get(position).getImageurl());
                                intent.putExtra("key", imageModels.get(position).getKey());
                                intent.putExtra("downloads", imageModels.get(position).getDownloads());
                                intent.putExtra("hasadv", imageModels.get(position).getHasadv());
                                intent.putExtra("category", imageModels.get(position).getCategory());
                                // Position is 1-based and size is the number of favorites in the
                                // shared list, e.g. the first tile gives position 1.
                                intent.putExtra("position", position + 1);
                                intent.putExtra("size", imageModels.size());
                                intent.putExtra("imagesize", imageModels.get(position).getSize());
                                // Extra extra that tells the slider the image was opened from the
                                // favorites screen.
                                intent.putExtra("favorite", "favorite");
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(intent);
                                ((Activity) getContext()).overridePendingTransition(R.anim.slidein, R.anim.slideout);
                            }
                        });
                    }else {
                            // No ad ready, so the slider opens at once with the same extras.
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
                            intent.putExtra("favorite", "favorite");
                            startActivity(intent);
                            ((Activity) getContext()).overridePendingTransition(R.anim.slidein, R.anim.slideout);
                        }
                    }
            }
        });

        return view;
    }

    private void Refresh_Data() {
       // Without a user key the refresh spinner is stopped at once, since there is nothing to
       // query.
       if (MainActivity.USERKEY == null) {
           refreshLayout.setRefreshing(false);
           return;
       }
       databaseReference.child("favorites").child(MainActivity.USERKEY).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Always re-reads from the database, unlike the first load, which reuses a
                // non-empty cache.
                imageModels = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    ImageModel imageModel = snapshot.getValue(ImageModel.class);
                    imageModels.add(imageModel);
                }
                GridFavAdapter gridFavAdapter = new GridFavAdapter(getContext(), R.layout.row, imageModels);
                gridView.setAdapter(gridFavAdapter);
                // The message tracks the new result, so it disappears once favorites exist and
                // returns when none are left.
                nofav.setVisibility(imageModels.isEmpty() ? View.VISIBLE : View.GONE);
                refreshLayout.setRefreshing(false);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The spinner is stopped on failure too, so the refresh gesture does not stay
                // active.
                refreshLayout.setRefreshing(false);
                Toast.makeText(gridView.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter=new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        // Wi-Fi state broadcasts are received only between onStart and onStop.
        getActivity().registerReceiver(receiver,filter);
        // Position 0 is skipped because the grid already starts at the first item.
        if(FavoritesFragment.position!=0)
            gridView.setSelection(FavoritesFragment.position);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart; unregistering a receiver that is not registered
        // throws.
        getActivity().unregisterReceiver(receiver);
    }

}
