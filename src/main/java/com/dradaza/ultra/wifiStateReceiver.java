package com.dradaza.ultra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

/**
 * Registered by each screen between onStart and onStop for Wi-Fi state changes; when a change
 * leaves the device with no connected network it tells the user with a short toast.
 */
public class wifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so the receiver only reacts to the filter the screens use.
        if (intent == null || !WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager counts as no active network, so the user is still warned rather than the
        // receiver throwing.
        NetworkInfo activeNetwork = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        // Mobile data still counts: only a device left with no connected network is warned.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            // HomeTest expects this exact text after a Wi-Fi broadcast, so a new wording has to be
            // made there too.
            Toast.makeText(context, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }
}
