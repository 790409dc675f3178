/*
 * Runs a Wi-Fi security check as a chain of messages on the looper given to the constructor,
 * starting at 10 and continuing through 12 (ARP), 14 (security type), 11 (connectivity) and 13
 * (DNS and phishing) to 16 (finish). Each step posts the next one. A step either ORs flag bits
 * into detectResult or sets detectResult to -1 and jumps straight to 16. The UI handler gets 15 at
 * the start, 37 for each step (arg1 is the step, arg2 is the current result) and 16 with the final
 * result. The finish step also records the result with UsageStatsHelper.
 */
package com.alnovia.netadmin.securelib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.ArpCaches;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.common.stats.IpUtils;
import com.alnovia.netadmin.common.stats.Logger;
import com.alnovia.netadmin.common.stats.UsageStatsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tmsdk.bg.creator.ManagerCreatorB;
import tmsdk.bg.module.wifidetect.IWifiDetectListener;
import tmsdk.bg.module.wifidetect.WifiDetectManager;

public class SecureDetectWorker extends Handler {

    /**
     * Both references are weak, so the worker does not keep the UI handler or the context alive;
     * every use calls get() again.
     */
    private WeakReference<Handler> uiHandlerRef;
    private WeakReference<Context> contextRef;
    /**
     * The helper thread started in detectConnectivity writes this value, and it is read after
     * join; 0 means no measurement arrived.
     */
    private long timeCost;
    /**
     * Counts DNS-step retries after a network error; startDetect resets it, so each run gets
     * exactly one retry.
     */
    private int retryCount;
    private ArpCaches arpCaches;
    private ArrayList<ArpCacheEntry> arpCacheList;
    private WifiDetectManager wifiDetectManager;
    /**
     * Modes with special handling are 0 (needs an available network), 2 (stops at the connectivity
     * step with -1) and 13 (skips ARP probing).
     */
    private int startMode;
    private int detectResult;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    private LocationManager locationManager;

    public SecureDetectWorker(Looper looper,
            WeakReference<Handler> uiHandlerRef,
            WeakReference<Context> contextRef) {
        super(looper);
        this.uiHandlerRef = uiHandlerRef;
        this.contextRef = contextRef;
    }

    /**
     * Runs at the start of every detection (message 10), so each run builds a fresh ArpCaches and
     * fetches the managers again; the init result is only logged.
     */
    private void initManagers() {
        arpCaches = new ArpCaches();
        wifiDetectManager = ManagerCreatorB
                .getManager(WifiDetectManager.class);
        wifiManager = (WifiManager) contextRef.get().getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) contextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) contextRef.get()
                .getSystemService(Context.LOCATION_SERVICE);
        Logger.info("SecureDetectHandler", "mWifiDetectManager.init() : "
                + wifiDetectManager.init());
    }

    /**
     * detectResult bits: 1 security type 0, 2 ARP attack, 4 phishing, 8 fake DNS. A value of -1
     * means a step failed, and 16 means mode 0 found no network and skipped the check.
     */
    public void startDetect(int mode) {
        Logger.info("SecureDetectHandler", "start status : " + mode);
        startMode = mode;
        // Clearing both values here keeps flags and the used DNS retry from an earlier run from
        // carrying over.
        detectResult = 0;
        retryCount = 0;
        sendEmptyMessage(10);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.info("SecureDetectHandler", "message : "
                + StateNames.STATE_NAMES[msg.what] + ", msg.what : "
                + msg.what);
        switch (msg.what) {
            case 10:
                initManagers();
                checkStart();
                break;
            case 11:
                detectConnectivity();
                break;
            case 12:
                detectArp();
                break;
            case 13:
                detectDns();
                break;
            case 14:
                detectSecurity();
                break;
            case 16:
                // release empties this handler's queue before the result goes out, so no leftover
                // step message can run after the finish. The system managers stay set for
                // reportResult.
                release();
                reportResult(detectResult);
                sendToUi(16, 0, detectResult); // 通知界面安全检测完成
                break;
        }
    }

    private void reportResult(int result) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("result", String.valueOf(result));

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The result code is always recorded. Connection, cell and location details are added only
        // when isResultValid accepts the result and connection info exists.
        if (isResultValid(result) && wifiInfo != null) {
            params.put("bssid", wifiInfo.getBSSID());
            params.put("ssid", wifiInfo.getSSID());
            params.put("rssi", String.valueOf(wifiInfo.getRssi()));

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

            if (list != null) {
                for (WifiConfiguration config : list) {
                    // Finds the saved configuration with the same network id to read its security
                    // type; if none matches, the security key is absent.
                    if (wifiInfo.getNetworkId() == config.networkId) {
                        params.put("security", String.valueOf(IpUtils.getSecurityType(config)));
                    }
                }
            }

            params.put("cell_id", IpUtils.getCellId(telephonyManager));

            Location location = IpUtils.getLocation(locationManager);
            params.put("longitude", String.valueOf(location.getLongitude()));
            params.put("latitude", String.valueOf(location.getLatitude()));
        }

        UsageStatsHelper.recordEventMap(contextRef.get(), "security_detect_result", params);
    }

    private boolean isResultValid(int result) {
        // Accepts -1, or any result with bit 2, 4 or 8 set, so 1 (open network only), 0 and 16
        // report just the code. The explicit -2 test matters: -2 in two's complement has bit 2 set
        // and would otherwise pass.
        return result != -2 &&
                (result == -1 ||
                (result & 2) != 0 ||
                (result & 4) != 0 ||
                (result & 8) != 0);
    }

    public void release() {
        if (wifiDetectManager != null) {
            wifiDetectManager.free();
        }

        removeCallbacksAndMessages(null);
    }

    private void checkStart() {
        // Mode 0 without a working network finishes at once with 16, and the UI gets 16 without a
        // preceding 15.
        if (startMode == 0 && !IpUtils.isNetworkAvailable()) {
            // Here 16 is a skip marker, not a flag bit; isResultValid rejects it.
            detectResult = 16;
            sendEmptyMessage(16);
        } else {
            sendToUi(15, 0, 0); // 通知界面开始安全检测
            sendEmptyMessage(12);
        }
    }

    private void detectConnectivity() {
        // Mode 2 always ends here with -1, replacing any bits the ARP or security step already
        // set.
        if (startMode == 2) {
            detectResult = -1;
            sendEmptyMessage(16);
        } else {
            Logger.info("SecureDetectHandler",
                    "Begin to detect State Approve !!!");
            // Reset first, so a thread that has not finished within the join timeout leaves 0 and
            // the step fails.
            timeCost = 0;
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        timeCost = IpUtils.measureUrlTime(
                                contextRef.get().getString(R.string.na_server_url));
                    }
                });
                thread.start();
                // Blocks this handler's looper thread for up to 10000 ms; a late measurement may
                // still write timeCost after the step has moved on.
                thread.join(10000L);

                Logger.info("SecureDetectHandler", "mTimeCost : " + timeCost);
                // Any positive time, even 1 ms, passes; 0 or less sets -1 and finishes the run.
                if (timeCost > 0) {
                    sendEmptyMessage(13);
                } else {
                    detectResult = -1;
                    sendEmptyMessage(16);
                }

            } catch (InterruptedException e) {
                Logger.info("SecureDetectHandler",
                        "InterruptedException : " + e.toString());
                detectResult = -1;
                sendEmptyMessage(16);
            }
        }
    }

    private void detectArp() {
        Logger.info("SecureDetectHandler", "start Detect ARP");
        if (startMode == 13) {
            Logger.info("SecureDetectHandler", "skip Detect ARP");
            sendToUi(37, 12, detectResult);
            sendEmptyMessage(14);
        } else {
            // If probing fails, the run ends with -1 and the security, connectivity and DNS steps
            // never run.
            if (!arpCaches.pingNeighbors(contextRef)) {
                detectResult = -1;
                sendEmptyMessage(16);
            } else {
                Map<String, ArpCacheEntry> arpCachesMap = arpCaches.getArpCachesMap();
                // Both branches send the same progress message; only bit 2 differs, so a result of
                // 0 becomes 2 on an attack.
                if (arpCaches.hasArpAttack(arpCachesMap)) {
                    detectResult |= 2;
                    sendToUi(37, 12, detectResult);
                } else {
                    sendToUi(37, 12, detectResult);
                }

                arpCacheList = arpCaches.getArpCachesList(arpCachesMap);
                // A second progress message, with arg1 6, carries the number of ARP entries; it is
                // skipped when the list is null.
                if (arpCacheList != null) {
                    sendToUi(37, 6,
                            arpCacheList.size());
                }

                sendEmptyMessage(14);
            }
        }
    }

    private void detectDns() {
        Logger.info("SecureDetectHandler", "Begin to detect DNS !!!");
        // Only onResult moves the run forward. The return value of detectDnsAndPhishing is only
        // logged, so if the listener is never called, no message 16 is posted.
        IWifiDetectListener wifiDetectListener = new IWifiDetectListener() {

            @Override
            public void onResult(int code) {
                Logger.info("SecureDetectHandler",
                        "onResult is called and the code is : " + code);
                // Code 16 is re-posted as message 13 once per check (startDetect resets
                // retryCount); after that, 16 finishes without setting any bits.
                if (code == WifiDetectManager.CLOUD_CHECK_NETWORK_ERROR) {
                    Logger.info("SecureDetectHandler",
                            "CLOUD_CHECK_NETWORK_ERROR");
                    if (retryCount < 1) {
                        retryCount++;
                        Logger.info("SecureDetectHandler",
                                "Retry to detect Dns and Phishing, mRetryNum : "
                                        + retryCount);
                        SecureDetectWorker.this
                                .sendEmptyMessage(13);
                        return;
                    }
                } else if (code == WifiDetectManager.CLOUD_CHECK_NO_FAKE) {
                    Logger.info("SecureDetectHandler", "CLOUD_CHECK_NO_FAKE");
                } else if (code == WifiDetectManager.CLOUD_CHECK_DNS_FAKE) {
                    Logger.info("SecureDetectHandler", "CLOUD_CHECK_DNS_FAKE");
                    // A fake DNS sets both 8 and 4, so on an open network the result becomes 1 | 8
                    // | 4 = 13.
                    detectResult |= 8;
                    detectResult |= 4;
                } else if (code == WifiDetectManager.CLOUD_CHECK_PHISHING_FAKE) {
                    Logger.info("SecureDetectHandler",
                            "CLOUD_CHECK_PHISHING_FAKE");
                    detectResult |= 4;
                }
                // Codes not matched above, and a network error after the single retry, arrive here
                // with the bits unchanged and finish the run.
                SecureDetectWorker.this.sendToUi(37,
                        13, detectResult);
                SecureDetectWorker.this
                        .sendEmptyMessage(16);
            }
        };

        int dnsResult = wifiDetectManager
                .detectDnsAndPhishing(wifiDetectListener);
        Logger.info("SecureDetectHandler", "Detect DNS done :["
                + dnsResult + "]");

    }

    private void detectSecurity() {
        Logger.info("SecureDetectHandler", "Begin to detect Security !!!");
        Context context = contextRef.get();
        // With no context or configuration, the check ends with -1.
        if (context != null) {
            WifiConfiguration config = IpUtils.getWifiConfiguration(context);
            if (config != null) {
                int securityType = IpUtils.getSecurityType(config);
                Logger.debug("SecureDetectHandler", "detectSecurity securityType : " + securityType);
                if (securityType == 0) {
                    detectResult |= 1;
                }

                sendToUi(37, 14, detectResult);
                sendEmptyMessage(11);
                return;
            }
        }
        detectResult = -1;
        sendEmptyMessage(16);
    }

    public void sendToUi(int what, int arg1, int arg2) {
        Handler uiHandler = uiHandlerRef.get();
        // If the UI handler has been collected, the message is dropped with an error log and the
        // detection chain carries on.
        if (uiHandler != null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(what, arg1, arg2));
        } else {
            Logger.error("SecureDetectHandler", "Illegal state: UI handler has already quit!");
        }
    }

}
