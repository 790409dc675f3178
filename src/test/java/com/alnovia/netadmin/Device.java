package com.alnovia.netadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alnovia.netadmin.util.NetAdminPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import speedtestserver.SpeedTestServer;

/**
 * Plays the device's and the system's part for the tests: Wi-Fi state, link, permission consent,
 * bound services and screens started by their actions.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermission() {
        NetAdminPrefs.putBoolean("permission_granted", true, app());
    }

    /**
     * Wi-Fi connected to "Home" (open or WPA2) at 127.0.0.2/30, its gateway 127.0.0.1, so that
     * every probe stays on this machine.
     */
    public static void connectWifi(boolean secured, int rssi, boolean withGateway) throws Exception {
        setWifiState(NetworkInfo.State.CONNECTED);
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.allowedKeyManagement.set(secured ? WifiConfiguration.KeyMgmt.WPA_PSK
                : WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setRssi(rssi);
        shadowOf(wifiManager).setConnectionInfo(info);

        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.2/30"));
        if (withGateway) {
            link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.1")));
        }
        WifiLinkShadow.wifiLink = link;
    }

    public static void disconnectWifi() {
        setWifiState(NetworkInfo.State.DISCONNECTED);
        WifiLinkShadow.wifiLink = null;
    }

    private static void setWifiState(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0,
                true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Tells the running app that the Wi-Fi state changed, as the system broadcasts it. */
    public static void broadcastWifiChange() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        idle();
    }

    /** Creates the service and hands its binder to whoever binds it, as the system would. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), serviceClass), service.onBind(new Intent()));
        return service;
    }

    /** Starts the activity that the action resolves to in the manifest. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The speed-test server stand-in on the port of the app's server-address setting. */
    public static SpeedTestServer startServer() throws Exception {
        SpeedTestServer server = new SpeedTestServer(
                android.net.Uri.parse(app().getString(R.string.na_server_url)).getPort());
        server.start();
        return server;
    }
}
