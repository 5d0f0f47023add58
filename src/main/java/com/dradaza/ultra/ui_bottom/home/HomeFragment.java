/*
 * Shows a bottom SpaceNavigationView with a centre button and four items, and swaps the child
 * fragment in the fragmentlayout_home container between all wallpapers, premium, hot, double and
 * favorites. Five public static int flags record which section is showing, with 1 meaning current,
 * and they are shared by every instance of the class. showSection checks a section's flag so it
 * does not reload a section that is already showing. It then replaces the fragment, switches the
 * filled and outline icons of the hot and favorites items, and sets the other flags to 0. A wifi
 * state receiver is registered in onStart and unregistered in onStop, and the navigation view's
 * selection is carried across recreation through the saved-instance Bundle.
 */
package com.dradaza.ultra.ui_bottom.home;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.dradaza.ultra.R;
import com.dradaza.ultra.ui_bottom.Double.DoubleWallpaperFragment;
import com.dradaza.ultra.ui_bottom.Hot.HotFragment;
import com.dradaza.ultra.ui_bottom.Premium.PremiumFragment;
import com.dradaza.ultra.ui_bottom.favorites.FavoritesFragment;
import com.dradaza.ultra.wifiStateReceiver;

public class HomeFragment extends Fragment {


    /**
     * Section flags, each 0 or 1; after onCreateView or any switch in showSection, exactly one of
     * them is 1. Because they are static, they outlive a single fragment instance, which is why
     * onCreateView resets all five.
     */
    public static int DOUBLE = 0;
    public static int HOME = 1;
    public static int FAV = 0;
    public static int HOT = 0;
    public static int PREMIUM = 0;

    TabLayout tabs;
    ViewPager viewPager;
    SpaceNavigationView spaceNavigationView;
    /**
     * Listens for WIFI_STATE_CHANGED_ACTION only between onStart and onStop, where it is
     * registered and unregistered.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();
    DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // Enable hardware acceleration for the window
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Starts on the all-wallpapers section, matching HOME = 1 below and the centre button
        // being selected further down; commit() schedules the replace rather than running it
        // immediately.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.fragmentlayout_home,new AllWallpaper())
                .commit();
        HOME = 1;
        DOUBLE = FAV = HOT = PREMIUM = 0;


        spaceNavigationView = root.findViewById(R.id.space_view);
        // Restores the selection written by onSaveInstanceState when the fragment is recreated;
        // savedInstanceState is null on first creation.
        spaceNavigationView.initWithSaveInstanceState(savedInstanceState);


        // Item order fixes the indexes showSection switches on: 0 premium, 1 hot, 2 double, 3
        // favorites.
        spaceNavigationView.addSpaceItem(new SpaceItem("PREMIUM", R.drawable.diamond));
        spaceNavigationView.addSpaceItem(new SpaceItem("HOT", R.drawable.ic_outline_whatshot_24));
        spaceNavigationView.addSpaceItem(new SpaceItem("DOUBLE", R.drawable.ic_content_copy_black_24dp));
        spaceNavigationView.addSpaceItem(new SpaceItem("FAVORITES", R.drawable.ic_star_border_white_24dp));
        spaceNavigationView.shouldShowFullBadgeText(true);
        spaceNavigationView.showIconOnly();
        // The centre button stands for the all-wallpapers home section, so it is made selectable
        // and selected to mark that section at start.
        spaceNavigationView.setCentreButtonSelectable(true);
        spaceNavigationView.setCentreButtonSelected();

        spaceNavigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onCentreButtonClick() {

                // Tapping the centre button while home is already showing does nothing, so the
                // fragment is not replaced again.
                if(HOME==0){
                    showSection(-1);
                    spaceNavigationView.setCentreButtonSelectable(true);
                }

            }

            @Override
            public void onItemClick(int itemIndex, String itemName) {

                // Any index other than 0, 1 or 2 falls to the favorites branch in showSection.
                showSection(itemIndex);

            }

            // Reselection is ignored; showSection's flags would skip it anyway.
            @Override
            public void onItemReselected(int itemIndex, String itemName) { }
        });

        return root;
    }



    /**
     * Maps an index to a section: -1 is home, 0 premium, 1 hot, 2 double, and anything else
     * favorites. Each branch runs only when its flag is 0, so a repeat tap changes nothing.
     * Example: while hot is showing (HOT = 1), index 3 reaches default; FAV is 0, so
     * FavoritesFragment replaces the content, the star turns filled, the fire icon goes back to
     * outline because HOT was 1, and HOT, DOUBLE, HOME and PREMIUM become 0.
     */
    public void showSection(int itemIndex){



        if(itemIndex==-1){

            // Pops the top back-stack entry of the activity's platform fragment manager, which is
            // a different manager from the parent fragment manager used for the replace.
            getActivity().getFragmentManager().popBackStack();
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragmentlayout_home,new AllWallpaper())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();


            HOME = 1;
            // Only hot and favorites have filled icons, so only those two need their outline icon
            // restored when leaving them.
            if(FAV==1){
                spaceNavigationView.changeItemIconAtPosition(3,R.drawable.ic_star_border_white_24dp);
            }
            if(HOT==1){
                spaceNavigationView.changeItemIconAtPosition(1, R.drawable.ic_outline_whatshot_24);
            }
            DOUBLE = 0;
            FAV = 0;
            PREMIUM = 0;
            HOT = 0;

        }else{
            switch (itemIndex) {
                case 0:

                    // If premium is already the current section, the whole branch is skipped.
                    if(PREMIUM==0){

                        getActivity().getFragmentManager().popBackStack();
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.fragmentlayout_home,new PremiumFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();

                        PREMIUM = 1;

                        if(FAV==1){
                            spaceNavigationView.changeItemIconAtPosition(3,R.drawable.ic_star_border_white_24dp);
                        }
                        if(HOT==1){
                            spaceNavigationView.changeItemIconAtPosition(1, R.drawable.ic_outline_whatshot_24);
                        }
                        DOUBLE = 0;
                        FAV = 0;
                        HOME = 0;
                        HOT = 0;

                    }
                    break;

                case 1:

                    if(HOT==0){

                        getActivity().getFragmentManager().popBackStack();
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.fragmentlayout_home,new HotFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();

                        // The filled fire icon marks hot as the active section until another
                        // branch puts the outline icon back.
                        spaceNavigationView.changeItemIconAtPosition(1, R.drawable.ic_whatshot_black_24dp);
                        HOT = 1;
                        if(FAV==1){
                            spaceNavigationView.changeItemIconAtPosition(3,R.drawable.ic_star_border_white_24dp);
                        }
                        DOUBLE = 0;
                        FAV = 0;
                        HOME = 0;
                        PREMIUM = 0;


                    }
                    break;

                case 2:

                    if(DOUBLE==0){

                        getActivity().getFragmentManager().popBackStack();
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.fragmentlayout_home,new DoubleWallpaperFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();

                        DOUBLE = 1;
                        if(FAV==1){
                            spaceNavigationView.changeItemIconAtPosition(3,R.drawable.ic_star_border_white_24dp);
                        }
                        if(HOT==1){
                            spaceNavigationView.changeItemIconAtPosition(1, R.drawable.ic_outline_whatshot_24);
                        }
                        HOT = 0;
                        FAV = 0;
                        HOME = 0;
                        PREMIUM = 0;

                    }
                    break;

                default:

                    if(FAV==0){
                        getActivity().getFragmentManager().popBackStack();
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.fragmentlayout_home,new FavoritesFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();

                        FAV = 1;
                        // The filled star marks favorites as active; every other branch restores
                        // the outline star when FAV was 1.
                        spaceNavigationView.changeItemIconAtPosition(3,R.drawable.ic_star_black_24dp);
                        if(HOT==1){
                            spaceNavigationView.changeItemIconAtPosition(1, R.drawable.ic_outline_whatshot_24);
                        }
                        HOT = 0;
                        DOUBLE = 0;
                        HOME = 0;
                        PREMIUM = 0;

                    }

                    break;

            }
        }




    }





    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Each onStart registers the receiver once and each onStop removes it, so registrations do
        // not pile up. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which this pairing avoids.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the navigation view's state into the fragment's Bundle; initWithSaveInstanceState
        // in onCreateView reads it back.
        spaceNavigationView.onSaveInstanceState(outState);
    }
}
