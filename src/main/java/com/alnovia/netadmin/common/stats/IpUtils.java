/*
 * Static helpers that the diagnosis and security workers call between their steps. They read the
 * IPv4 address, prefix and default gateway of a link through the reflect wrappers, and convert
 * IPv4 addresses to and from ints. They also find the connected network's configuration and rate
 * its security, read the cell id and last location for reports, unpack an asset zip and time a
 * full HTTP fetch. The class holds no state, and most methods return a fallback value (null, -1,
 * 0, false or "") instead of throwing.
 */
package com.alnovia.netadmin.common.stats;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.alnovia.netadmin.common.reflect.LinkAddressReflect;
import com.alnovia.netadmin.common.reflect.LinkPropertiesReflect;
import com.alnovia.netadmin.common.reflect.RouteInfoReflect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Address, Wi-Fi and device helpers of the network checks.
 */
public class IpUtils {

    private static final String TAG = "IpUtils";
    /**
     * Used as both the connect and the read timeout; the read timeout applies to each read
     * separately, so a slow body can take well over 5 s in total.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * The link's first IPv4 address, or null.
     */
    public static InetAddress getLocalAddress(LinkProperties lp) {
        // Goes through getIpv4LinkAddress like getPrefixLength, so the prefix from that method
        // belongs to the address returned here.
        LinkAddress linkAddress = getIpv4LinkAddress(lp);
        return linkAddress == null ? null : LinkAddressReflect.getAddress(linkAddress);
    }

    /**
     * The prefix length of the link's first IPv4 address, or -1 when it has none.
     */
    public static int getPrefixLength(LinkProperties lp) {
        // The -1 keeps "no IPv4 address" apart from a real prefix such as 24.
        LinkAddress linkAddress = getIpv4LinkAddress(lp);
        return linkAddress == null ? -1 : LinkAddressReflect.getNetworkPrefixLength(linkAddress);
    }

    /**
     * The IPv4 gateway of the link's default route, or null.
     */
    public static InetAddress getGatewayAddress(LinkProperties lp) {
        // A route counts only when it is a default route and its gateway is IPv4, so an IPv6
        // default route is passed over; the first match in the collection's order wins.
        Collection<RouteInfo> routes = lp == null ? null : LinkPropertiesReflect.getRoutes(lp);
        if (routes != null) {
            for (RouteInfo route : routes) {
                InetAddress gateway = RouteInfoReflect.getGateway(route);
                if (RouteInfoReflect.isDefaultRoute(route) && gateway instanceof Inet4Address) {
                    return gateway;
                }
            }
        }
        return null;
    }

    private static LinkAddress getIpv4LinkAddress(LinkProperties lp) {
        // Takes the first address in the collection's order that is IPv4, skipping IPv6 ones; a
        // null lp or address list gives null.
        Collection<LinkAddress> addresses = lp == null ? null : LinkPropertiesReflect.getLinkAddresses(lp);
        if (addresses != null) {
            for (LinkAddress address : addresses) {
                if (LinkAddressReflect.getAddress(address) instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * An IPv4 address's four bytes, most significant first.
     */
    public static int addressToInt(byte[] address) {
        return ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16)
                | ((address[2] & 0xff) << 8) | (address[3] & 0xff);
    }

    public static InetAddress intToAddress(int address) throws UnknownHostException {
        // Reverses addressToInt: each unsigned shift moves one byte down, and the byte cast keeps
        // its low 8 bits, e.g. 0xC0A80101 >>> 24 gives 0xC0, that is 192.
        return InetAddress.getByAddress(new byte[]{
                (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address});
    }

    /**
     * Unzips the named asset into the files directory; false when that fails.
     */
    public static boolean unzipAsset(Context context, String assetName) {
        File dir = context.getFilesDir();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entries are written relative to the files directory, and FileOutputStream
                // truncates any file of the same name.
                File file = new File(dir, entry.getName());
                // Skips entries whose canonical path falls outside the files directory, such as
                // "../x". The added separator also rejects a sibling directory whose name merely
                // starts with the same text.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because a zip may list a file before its directory
                // entry, or leave the directory entry out.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends this loop and
                    // moves on to the next entry.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // True only after every entry is processed; a failure midway returns false but leaves
            // files already written in place.
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "unzipAsset Exception : " + e.toString());
            return false;
        }
    }

    /**
     * The configuration of the network Wi-Fi is connected to, or null.
     */
    public static WifiConfiguration getWifiConfiguration(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // Also null when no configured network has the connected network id.
        if (wifiInfo == null || configs == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (config.networkId == wifiInfo.getNetworkId()) {
                return config;
            }
        }
        return null;
    }

    /**
     * 0 open, 1 WEP, 2 WPA/WPA2/WPA3 personal, 3 enterprise.
     */
    public static int getSecurityType(WifiConfiguration config) {
        // WPA_PSK and SAE are checked before EAP, so a configuration allowing both PSK and EAP
        // rates 2. WEP is only considered when no key management matched, and only through a set
        // first key.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) {
            return 2;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }
        return config.wepKeys != null && config.wepKeys[0] != null ? 1 : 0;
    }

    /**
     * The serving cell's id, or "" when it is unknown or not allowed.
     */
    public static String getCellId(TelephonyManager telephonyManager) {
        try {
            // GSM cells give their cell id and CDMA cells their base station id; any other or null
            // location falls through to "".
            CellLocation location = telephonyManager.getCellLocation();
            if (location instanceof GsmCellLocation) {
                return String.valueOf(((GsmCellLocation) location).getCid());
            }
            if (location instanceof CdmaCellLocation) {
                return String.valueOf(((CdmaCellLocation) location).getBaseStationId());
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCellId Exception : " + e.toString());
        }
        return "";
    }

    /**
     * The last known location of any provider; a location at 0, 0 when there is none.
     */
    public static Location getLocation(LocationManager locationManager) {
        try {
            // Only enabled providers are asked, in the order returned, and the first with a last
            // fix wins.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getLocation Exception : " + e.toString());
        }
        // The provider name "none" marks this fallback; its latitude and longitude stay at 0.
        return new Location("none");
    }

    /**
     * Whether an interface other than loopback is up with an address.
     */
    public static boolean isNetworkAvailable() {
        try {
            // Only checks that some non-loopback interface is up with an address; no traffic is
            // sent. A null interface enumeration makes Collections.list throw, which ends in
            // false.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && !nif.getInterfaceAddresses().isEmpty()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "isNetworkAvailable Exception : " + e.toString());
        }
        return false;
    }

    /**
     * Milliseconds to fetch the address whole (at least 1), or 0 when the fetch fails.
     */
    public static long measureUrlTime(String url) {
        // The clock starts before the connection opens, so the time covers connecting,
        // getResponseCode's request and reading the whole body.
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A status of 400 or above counts as a failed fetch, even though the server answered.
            if (connection.getResponseCode() >= 400) {
                return 0;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) > 0) {
                // read to the end
            }
            in.close();
            // Math.max keeps 0 reserved for failure, so even a fetch under 1 ms reports 1; callers
            // treat 0 or less as unreachable.
            return Math.max(1, System.currentTimeMillis() - start);
        } catch (Exception e) {
            Logger.error(TAG, "measureUrlTime Exception : " + e.toString());
            return 0;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for an error status.
                connection.disconnect();
            }
        }
    }
}
