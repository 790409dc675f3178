package com.alnovia.netadmin;

import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Answers the hidden getLinkProperties(int) for Wi-Fi as the device would, with the link that a
 * test sets up (see Device).
 */
@Implements(ConnectivityManager.class)
public class WifiLinkShadow extends ShadowConnectivityManager {

    static LinkProperties wifiLink;

    @Implementation
    protected LinkProperties getLinkProperties(int networkType) {
        return networkType == ConnectivityManager.TYPE_WIFI ? wifiLink : null;
    }
}
