/*
 * Starts SecureDetectService when a connectivity-change broadcast finds Wi-Fi in the CONNECTED
 * state. It adds status 13 to the intent when no foreground process belongs to this app. Other
 * broadcast actions and other Wi-Fi states do nothing.
 */
package com.alnovia.netadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alnovia.netadmin.service.SecureDetectService;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.util.NetUtils;

public class WifiConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A null Wi-Fi NetworkInfo is logged as an error and ends handling without starting
            // anything.
            if (networkInfo == null) {
                NetAdminLog.error("WifiConnectedReceiver", "CONNECTIVITY_ACTION -> the networkInfo is null !!!");
                return;
            } else {
                final NetworkInfo.State state = networkInfo.getState();
                NetAdminLog.debug("WifiConnectedReceiver", "networkInfo : " + networkInfo.toString()
                        + " NetworkInfo.State : " + state);

                // Each broadcast that finds Wi-Fi CONNECTED starts the service again, so repeated
                // broadcasts while connected each send a start.
                if (state == NetworkInfo.State.CONNECTED) {
                    NetAdminLog.debug("WifiConnectedReceiver", "startDetect !!!");
                    Intent i = new Intent(context, SecureDetectService.class);
                    // This sets the component again by explicit package and class names, replacing
                    // the one the constructor set.
                    i.setClassName("com.alnovia.netadmin", "com.alnovia.netadmin.service.SecureDetectService");
                    // 应用处于后台时附带状态13
                    if (NetUtils.isAppInBackground(context)) {
                        i.putExtra("status", 13);
                    }
                    context.startService(i);
                }
            }
        }
    }
}
