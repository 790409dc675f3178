/*
 * Finds the devices on the current Wi-Fi subnet and reports them with their hardware vendor.
 * pingNeighbors derives the subnet from the Wi-Fi link properties, pings each host address through
 * a native library, and then loads an OUI-prefix-to-vendor table. getArpCachesMap parses
 * /proc/net/arp into entries keyed by MAC, and getArpCachesList and hasArpAttack consume that map.
 * pingNeighbors should run first: it sets the local MAC, IP and gateway fields and the vendor
 * table that the other methods read. Until it has run, lookupVendor returns an empty string.
 */
package com.alnovia.netadmin.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.text.TextUtils;

import com.alnovia.netadmin.common.reflect.ConnectivityManagerReflect;
import com.alnovia.netadmin.common.stats.IpUtils;
import com.alnovia.netadmin.common.stats.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArpCaches {

    private static final String TAG = "ArpCaches";
    // OUI vendor table files
    public static final String OUI_FILE_NAME = "oui.txt";
    public static final String OUI_ZIP_NAME = "oui.zip";

    // OUI prefix -> vendor name
    private Map<String, String> ouiMap;

    /**
     * Set only by pingNeighbors. Until then they are null, so getArpCachesList would build its
     * self entry from nulls.
     */
    private String ipAddress;
    private String macAddress;
    private String gatewayAddress;

    private boolean libraryNotLoaded = true;
    /**
     * Scratch list of target addresses, cleared before and after the ping loop. A capacity of 256
     * fits the 255-host cap applied there.
     */
    private List<String> ipList = new ArrayList<>(256);

    public ArpCaches() {
        if (libraryNotLoaded) {
            try {
                System.loadLibrary("pingutils");
            } catch (Exception e) {
                Logger.debug(TAG, "ArpCaches Exception : " + e.toString());
            }
            libraryNotLoaded = false;
        } else {
            Logger.debug(TAG, "Lib already loaded");
        }

        // pingUtilsInit is native, so it can only run after the library load above has bound the
        // native code.
        pingUtilsInit();
    }

    private native static int pingUtilsInit();

    private native static int pingNative(String ipAddr);

    private int pingHost(String ipAddr) {
        return pingNative(ipAddr);
    }

    /**
     * Pings every address on the Wi-Fi subnet so that the ARP cache gets filled,
     * then loads the OUI vendor table.
     */
    public boolean pingNeighbors(WeakReference<Context> weakReference) {
        // The caller holds the context weakly. If it has already been collected, the scan is
        // skipped and false is returned.
        final Context context = weakReference.get();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi link is used. Without its link properties there is no subnet to scan, so
        // the method gives up.
        LinkProperties lp = ConnectivityManagerReflect.getLinkProperties(ConnectivityManager.TYPE_WIFI, cm);
        if (lp == null) {
            Logger.error(TAG, "Error: link properties not valid");
            return false;
        }
        InetAddress localAddr = IpUtils.getLocalAddress(lp);
        int prefixLength = IpUtils.getPrefixLength(lp);
        InetAddress gatewayAddr = IpUtils.getGatewayAddress(lp);

        // All three values are needed to compute the scan range, and a prefix length of -1 is
        // treated as invalid.
        if (gatewayAddr == null || localAddr == null || prefixLength == -1) {
            Logger.error(TAG, "Error: Not ip configuration not valid");
            return false;
        } else {
            macAddress = getWifiMacAddress();
            ipAddress = localAddr.getHostAddress();
            gatewayAddress = gatewayAddr.getHostAddress();
            Logger.debug(TAG, "Mac : " + macAddress + ", IP : " + ipAddress + ", Gateway : " + gatewayAddress);

            int intMASK = (0xffffffff) << (32 - prefixLength);
            int intGateway = IpUtils.addressToInt(gatewayAddr.getAddress());
            int intBegin = intGateway & intMASK;
            int intEnd = intBegin + (1 << (32 - prefixLength)) - 2;

            // Range logging is guarded separately, so an address-conversion failure here cannot
            // abort the scan.
            try {
                Logger.debug(TAG, "Parsed MASK address: " + IpUtils.intToAddress(intMASK));
                Logger.debug(TAG, "Parsed range start: " + IpUtils.intToAddress(intBegin));
                Logger.debug(TAG, "Parsed range end: " + IpUtils.intToAddress(intEnd));
            } catch (Exception e) {
                Logger.debug(TAG, "There is an exception when print log -> " + e.getMessage());
            }

            ipList.clear();

            // Starts after the network base address and takes at most 255 hosts
            for (int i = intBegin + 1; i <= intEnd && i - intBegin < 256; i++) {
                InetAddress targetAddr = null;
                try {
                    targetAddr = IpUtils.intToAddress(i);
                } catch (UnknownHostException e) {
                    Logger.error(TAG, "Failed to parse IP address: " + i);
                    continue;
                }
                // The device's own address is left out of the ping list.
                if (!targetAddr.equals(localAddr)) {
                    ipList.add(targetAddr.getHostAddress());
                }
            }

            if (ipList.isEmpty()) {
                Logger.error(TAG, "Error to retrieve IP list");
            }

            // Hosts are pinged one at a time with a 10 ms gap and the ping result is discarded. A
            // /24 with 253 targets therefore spends at least about 2.5 s in sleeps alone.
            for (String hostAddress : ipList) {
                pingHost(hostAddress);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.debug(TAG, "thread sleep Exception : " + e.toString());
                }
            }

            // Emptied again so no addresses are held between scans.
            ipList.clear();

            // The vendor table is reloaded on every scan, replacing the previous map.
            initMacMap(context);

            // Two more seconds of blocking. Together with the ping loop, this method blocks for
            // several seconds and must not run on the main thread.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Logger.debug(TAG, "There is an Exception when thread sleep -> " + e.getMessage());
            }
        }
        // True means the range was walked, not that any host answered; an empty target list still
        // returns true.
        return true;
    }

    /**
     * list 第一个是本机mac
     */
    public ArrayList<ArpCacheEntry> getArpCachesList(Map<String, ArpCacheEntry> arpMap) {
        // A null map gives null rather than an empty list.
        if (arpMap != null) {
            ArrayList<ArpCacheEntry> netTableMacs = new ArrayList<>();
            //Mac、IP、Company
            ArpCacheEntry info = new ArpCacheEntry(macAddress, ipAddress, lookupVendor(macAddress));
            netTableMacs.add(info);
            Logger.debug(TAG, "mMacAddress : " + macAddress + ", Company : " + lookupVendor(macAddress));
            netTableMacs.addAll(arpMap.values());
            // Drop the gateway entry from the list
            for (ArpCacheEntry entry : netTableMacs) {
                String ip = entry.getIp();
                if (!TextUtils.isEmpty(ip) && ip.equals(gatewayAddress)) {
                    Logger.debug(TAG, "Gateway Info : " + entry);
                    netTableMacs.remove(entry);
                    break;
                }
            }
            return netTableMacs;
        }
        return null;
    }

    /**
     * Returns true as soon as any entry has a non-empty attackInfo, which getArpCachesMap sets
     * when one MAC appears under several IPs. A null or empty map gives false.
     */
    public boolean hasArpAttack(Map<String, ArpCacheEntry> arpMap) {
        if (arpMap != null) {
            Collection<ArpCacheEntry> arps = arpMap.values();
            for (ArpCacheEntry entry : arps) {
                if (!TextUtils.isEmpty(entry.getAttackInfo())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Populate the map using data in /proc/net/arp
     */
    public Map<String, ArpCacheEntry> getArpCachesMap() {

        // Keyed by MAC exactly as written in the file, so each hardware address yields one entry
        // however many IPs it has.
        Map<String, ArpCacheEntry> arpMap = new HashMap<>();
        BufferedReader arpReader = null;

        try {
            arpReader = new BufferedReader(new FileReader("/proc/net/arp"));

            // Skip over first line
            Logger.verbose(TAG, "ARP ENTRY: " + arpReader.readLine());

            for (String line = arpReader.readLine(); line != null; line = arpReader.readLine()) {
                // /proc/net/arp columns are IP address, HW type, Flags, HW address, Mask and
                // Device, separated by runs of spaces. So index 0 is the IP, 2 the flags and 3 the
                // MAC, and lines with fewer than six fields are ignored.
                String[] splitted = line.split("[ ]+");
                if (splitted != null && splitted.length >= 6) {
                    String ip = splitted[0];
                    String mac = splitted[3];
                    String flag = splitted[2];

                    // An all-zero MAC or flags 0x0 marks an entry with no resolved hardware
                    // address, so it is skipped.
                    if ("00:00:00:00:00:00".equals(mac.toLowerCase()) || "0x0".equals(flag)) {
                        continue;
                    } else {
                        if (arpMap.containsKey(mac)) {
                            ArpCacheEntry arpEntry = arpMap.get(mac);
                            arpEntry.setAttackInfo(ip);
                            Logger.debug(TAG, "arp attack : " + arpEntry);
                        } else {
                            arpMap.put(mac, new ArpCacheEntry(mac, ip, lookupVendor(mac)));
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "Could not open /proc/net/arp to lookup mac address : " + e.toString());
        } catch (IOException e) {
            Logger.error(TAG, "Could not read /proc/net/arp to lookup mac address : " + e.toString());
        } catch (Exception e) {
            Logger.error(TAG, "Exception : " + e.toString());
        } finally {
            try {
                if (arpReader != null) {
                    arpReader.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        // Read errors are only logged, so the caller gets whatever was parsed so far, possibly an
        // empty map but never null.
        return arpMap;
    }

    private void initMacMap(Context context) {
        long startTime = System.currentTimeMillis();
        // A fresh map on each call, so a read that fails midway leaves a partial table rather than
        // the previous one.
        ouiMap = new HashMap<>();
        FileInputStream is = null;
        InputStreamReader inReader = null;
        BufferedReader bufferedReader = null;
        String line;

        try {
            File ouiFile = new File(context.getFilesDir() + "/" + OUI_FILE_NAME);
            if (ouiFile != null && ouiFile.exists()){
                is = new FileInputStream(ouiFile);
                inReader = new InputStreamReader(is);
                bufferedReader = new BufferedReader(inReader);
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is expected to hold six OUI characters, a separator at index 6,
                    // then the vendor name; for example "A1B2C3 Example" maps "A1B2C3" to
                    // "Example". lookupVendor upper-cases its key, so prefixes in the file must be
                    // upper case to match.
                    if (TextUtils.isEmpty(line) || line.length() < 8) {
                        continue;
                    }
                    String tempMac = line.substring(0, 6);
                    String tempOuiName = line.substring(7, line.length());
                    // A repeated prefix keeps the last vendor read.
                    ouiMap.put(tempMac, tempOuiName);
                }
            }else{
                Logger.error(TAG,"Use unzip file");
                // If the file is missing, the table is unzipped from the app assets and this
                // method reruns to read it. If unzipping fails, ouiMap stays empty and every
                // lookup yields null.
                boolean unzip = IpUtils.unzipAsset(context, OUI_ZIP_NAME);
                if (unzip) {
                    initMacMap(context);
                }
                // This return skips the timing log below, although the finally block still runs.
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, "initMacMap Exception : " + e.toString());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (is != null) {
                    is.close();
                }
                if (inReader != null) {
                    inReader.close();
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to clean up connections");
            }
        }
        Logger.debug(TAG, "initMacMap cost : " + (System.currentTimeMillis() - startTime));
    }

    private String lookupVendor(String mac) {
        if (TextUtils.isEmpty(mac) || ouiMap == null) {
            return "";
        }
        // Colons are stripped and the first six characters upper-cased, so "a1:b2:c3:d4:e5:f6"
        // becomes "A1B2C3". The MAC needs at least six characters after stripping, or substring
        // throws. An unknown prefix returns null, not an empty string.
        String tempOui = mac.replace(":", "").substring(0, 6).toUpperCase();
        return ouiMap.get(tempOui);
    }

    private String getWifiMacAddress() {
        BufferedReader reader = null;
        FileReader fileReader = null;
        // Stays empty if the wlan0 address file cannot be opened or read. It becomes null if the
        // file is empty, since readLine returns null at end of stream.
        String macAddress = "";

        try {
            fileReader = new FileReader("/sys/class/net/wlan0/address");
            reader = new BufferedReader(fileReader);
            macAddress = reader.readLine();
        } catch (Exception e) {
            Logger.error(TAG, "getWifiMacAddress Exception : " + e.toString());
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Logger.error(TAG, "close reader Exception : " + e.toString());
            }
        }
        return macAddress;
    }
}
