/*
 * Loads six rewarded video ads when the view is created and lets the user play each one from its
 * own button. Each completed reward sets a matching static flag. A separate button checks that all
 * six flags hold their expected values. If they do, it takes a fresh push key from the Firebase
 * Realtime Database and hands it to the system share sheet as plain text. The flags are static, so
 * they are shared by every instance of the fragment and last for the life of the process. While
 * the fragment is started, a wifi-state broadcast receiver is registered with the host activity
 * and removed again on stop.
 */
package com.dradaza.ultra.ui_bottom.Discount;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.FirebaseDatabase;
import com.dradaza.ultra.R;
import com.dradaza.ultra.wifiStateReceiver;

public class DiscountFragment extends Fragment {

    /**
     * Bound to views in fragment_discount during onCreateView. The first six buttons each play one
     * ad, and generatecode runs the all-six check.
     */
    Button firstad,secondad,thirdad,fourthad,fifthad,sixthad,generatecode;
    /**
     * Each reward callback sets its flag to its own number (one to 1, up to six to 6), and the
     * flag stays 0 until then. The code check compares each flag against that exact number, so any
     * other nonzero value would not count.
     */
    public static int one = 0;
    public static int two = 0;
    public static int three = 0;
    public static int four = 0;
    public static int five = 0;
    public static int six = 0;
    /**
     * There is one ad object per button. Each is created and starts loading in onCreateView, and a
     * click shows it only when isLoaded reports true.
     */
    private RewardedAd rewardedAd1;
    private RewardedAd rewardedAd2;
    private RewardedAd rewardedAd3;
    private RewardedAd rewardedAd4;
    private RewardedAd rewardedAd5;
    private RewardedAd rewardedAd6;
    /**
     * Created once with the fragment and reused across start and stop cycles. It is registered in
     * onStart and unregistered in onStop, so those two calls must stay paired.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();




    /**
     * Inflates the layout, looks up the buttons, starts all six ad loads, and wires the click
     * listeners before returning the view. Loading starts here, up front, so an ad may already be
     * ready by the time the user taps its button.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount, container, false);


        firstad = view.findViewById(R.id.firstad);
        secondad = view.findViewById(R.id.secondad);
        thirdad = view.findViewById(R.id.thirdad);
        fourthad = view.findViewById(R.id.fourthad);
        fifthad = view.findViewById(R.id.fifthad);
        sixthad = view.findViewById(R.id.sixthad);
        generatecode = view.findViewById(R.id.generatecode);

        //first ad
        rewardedAd1 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The load callbacks are empty, so success is not recorded anywhere. Readiness is checked
        // later through isLoaded when the button is tapped. A failed load just leaves that ad
        // unavailable, and its button shows the snackbar.
        RewardedAdLoadCallback adLoadCallback1 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        // The load is asynchronous: this call returns at once and the callback fires later. The
        // remaining five ads follow the same create, callback and load pattern.
        rewardedAd1.loadAd(new AdRequest.Builder().build(), adLoadCallback1);

        //second ad
        rewardedAd2 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Same pattern as the first ad, for the second button.
        RewardedAdLoadCallback adLoadCallback2 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        rewardedAd2.loadAd(new AdRequest.Builder().build(), adLoadCallback2);

        //third ad
        rewardedAd3 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        RewardedAdLoadCallback adLoadCallback3 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        rewardedAd3.loadAd(new AdRequest.Builder().build(), adLoadCallback3);

        //fourth ad
        rewardedAd4 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        RewardedAdLoadCallback adLoadCallback4 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        rewardedAd4.loadAd(new AdRequest.Builder().build(), adLoadCallback4);

        //fifth ad
        rewardedAd5 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        RewardedAdLoadCallback adLoadCallback5 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        rewardedAd5.loadAd(new AdRequest.Builder().build(), adLoadCallback5);

        //sixth ad
        rewardedAd6 = new RewardedAd(getContext(),"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Same pattern again for the sixth ad, the last one needed for the code check.
        RewardedAdLoadCallback adLoadCallback6 =new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }
            @Override
            public void onRewardedAdFailedToLoad(int i) {

            }
        };
        rewardedAd6.loadAd(new AdRequest.Builder().build(), adLoadCallback6);

        // If the first ad has loaded, shows it over the host activity. Otherwise it shows a short
        // snackbar and leaves the flag unchanged.
        firstad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd1.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    // Only onUserEarnedReward does anything. Opening the ad, or closing it before
                    // the reward is earned, leaves the flag where it was.
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                                // Sets the flag to exactly 1, the value the generatecode check
                                // looks for.
                                one =1;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    // The show call needs an activity rather than the fragment, so it uses the one
                    // returned by getActivity.
                    rewardedAd1.show(activityContext,callback);
                }else{
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        // Same flow as the first button, but for the second ad and the two flag.
        secondad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd2.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Sets the flag to exactly 2, the value generatecode expects for the
                            // second ad.
                            two =2;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    rewardedAd2.show(activityContext,callback);
                }else {
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        thirdad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd3.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Sets the flag to exactly 3, the value generatecode expects for the
                            // third ad.
                            three =3;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    rewardedAd3.show(activityContext,callback);
                }else{
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        fourthad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd4.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Sets the flag to exactly 4, the value generatecode expects for the
                            // fourth ad.
                            four =4;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    rewardedAd4.show(activityContext,callback);
                }else {
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        fifthad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd5.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Sets the flag to exactly 5, the value generatecode expects for the
                            // fifth ad.
                            five =5;
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    rewardedAd5.show(activityContext,callback);
                }else{
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        sixthad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd6.isLoaded()){
                    FragmentActivity activityContext = getActivity();
                    RewardedAdCallback callback =new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {

                        }

                        @Override
                        public void onRewardedAdClosed() {

                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Sets the flag to exactly 6, the last value needed for the code
                            // check.
                            six =6;

                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {

                        }
                    };
                    rewardedAd6.show(activityContext,callback);
                }else{
                    Snackbar.make(v,"Video doesn't available now",Snackbar.LENGTH_SHORT)
                            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).show();
                }
            }
        });

        // Produces a code only when all six ads have rewarded, in any order and across any number
        // of fragment instances.
        generatecode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // For example, after rewards from ads one to five only, six is still 0, so the
                    // check fails and the else branch runs.
                    if (one == 1 && two ==2 && three ==3 && four ==4 && five ==5 && six ==6) {

                        // push().getKey() generates a unique key on the client without writing
                        // anything to the database. The key is used here only as the text of the
                        // code.
                        String DiscountCodeID = FirebaseDatabase.getInstance().getReference().push().getKey();

                        Snackbar.make(v, "Send your code to our instagram page in direct messages", Snackbar.LENGTH_LONG)
                                .setAnimationMode(0).show();

                        // Builds a plain-text share intent with a subject line and the key as the
                        // body. createChooser lets the user pick which app receives it.
                        Intent sendintent = new Intent(android.content.Intent.ACTION_SEND);
                        sendintent.setType("text/plain");
                        sendintent.putExtra(Intent.EXTRA_SUBJECT, "Merch Discount\n");
                        sendintent.putExtra(Intent.EXTRA_TEXT, DiscountCodeID);
                        startActivity(Intent.createChooser(sendintent, "Send your code..."));
                    }else{
                        // The flags are left as they are, so rewards already earned still count on
                        // the next tap.
                        Snackbar.make(v, "You must watch 6 ads at the same time", Snackbar.LENGTH_LONG)
                                .setAnimationMode(0).show();
                    }
            }
        });

        // Returns the inflated view with all listeners attached. The ads keep loading in the
        // background after this returns.
        return view;
    }

    /**
     * Listens for WIFI_STATE_CHANGED_ACTION on the host activity, so the receiver gets broadcasts
     * only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver,filter);
    }

    /**
     * Unregisters the same receiver instance that onStart registered. This must mirror onStart,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }


}
