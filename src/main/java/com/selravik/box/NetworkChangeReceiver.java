/*
 * Pauses every download through an in-app broadcast when connectivity changes leave only mobile
 * data connected and the "3GDownload" preference is off.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.browser2.PrefsUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {
        
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo etherNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            // If the Wi-Fi or mobile entry is unavailable, no check is made. A missing Ethernet
            // entry counts as disconnected.
            if (wifiInfo == null || mobileInfo == null) {
                return;
            }
            
            // Pause all downloads when only mobile data is connected and mobile downloads are disabled
            if (!wifiInfo.isConnected() && mobileInfo.isConnected() && (etherNetInfo == null || !etherNetInfo.isConnected()) && !PrefsUtils.getBoolean2(context, "PremiumBox", "3GDownload", true)) {
                
                // The preference defaults to true, so a pause happens only after it has been set
                // to false; setPackage limits the broadcast to this app.
                Intent pauseIntent = new Intent("com.selravik.box.downloadtask.all.pause");
                pauseIntent.setPackage("com.selravik.box");
                context.sendBroadcast(pauseIntent);
                
            }
            
        } catch (Exception e) {
            // Any exception, such as a null ConnectivityManager, is logged and the change is
            // ignored.
            e.printStackTrace();
        }

    }
}
