/*
 * Runs the network diagnosis on a background looper and keeps what it finds for the service. Each
 * step stores its result in results and its measured figures in extraInfo, reports to the service
 * handler, and then posts the next step. start() must be called first, and evaluate() and
 * getResultText() only reflect steps that have already run. The chain stops without a result if
 * the context is gone, or after the IP step when Wi-Fi has no IPv4 address. The router-load count
 * is not stored here, so the service has to pass it back into evaluate().
 */
package com.alnovia.netadmin.diagnose;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.ArpCaches;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.common.reflect.ConnectivityManagerReflect;
import com.alnovia.netadmin.common.stats.IpUtils;
import com.alnovia.netadmin.common.stats.Logger;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one diagnosis as a chain of messages on its looper, with StateNames' DIAGNOSE codes: 1 IP,
 * 2 gateway, 3 DNS, 4 internet host, 5 signal, then 8 to the service, which answers 6 (router
 * load). Each step's result goes to the service's handler as message 37, arg1 the step, arg2 the
 * result: 1 normal, 2 abnormal, 3 latency high; 4 good, 5 ordinary, 6 bad for the signal; the
 * device count for the load.
 */
public class DiagnoseWorker extends Handler {

    private static final String TAG = "DiagnoseWorker";
    static final int NORMAL = 1;
    static final int ABNORMAL = 2;
    static final int LATENCY_HIGH = 3;
    static final int SIGNAL_GOOD = 4;
    static final int SIGNAL_ORDINARY = 5;
    static final int SIGNAL_BAD = 6;

    /**
     * Timeout for the gateway reachability probe; a gateway that does not answer in 3 s rates
     * abnormal.
     */
    private static final int REACH_TIMEOUT_MS = 3000;
    /**
     * The latency limits are exceeded only when strictly greater, so a gateway at 200 ms is normal
     * and one at 201 ms is high.
     */
    private static final long GATEWAY_HIGH_MS = 200;
    private static final long DNS_HIGH_MS = 1000;
    private static final long HOST_HIGH_MS = 2000;
    /**
     * -65 and above is good, -66 to -80 is ordinary, and below -80 is bad; for example, -70 rates
     * ordinary.
     */
    private static final int RSSI_GOOD = -65;
    private static final int RSSI_ORDINARY = -80;
    /**
     * Only a count above 10 costs points in evaluate, so exactly 10 devices costs nothing.
     */
    private static final int LOAD_HIGH = 10;

    private WeakReference<Handler> serviceHandlerRef;
    private WeakReference<Context> contextRef;
    private InetAddress gatewayAddress;
    /** The results of steps 2 to 5, by step. */
    private final int[] results = new int[6];
    /**
     * Keys are the diagn_* names used in rate and checkSignal; values are decimal strings.
     */
    private final Map<String, String> extraInfo = new HashMap<>();

    public DiagnoseWorker(Looper looper, WeakReference<Handler> serviceHandlerRef,
                          WeakReference<Context> contextRef) {
        super(looper);
        this.serviceHandlerRef = serviceHandlerRef;
        this.contextRef = contextRef;
    }

    public void start() {
        // Only step 1 is posted from outside; each later step is posted by the step before it.
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        // STATE_NAMES is indexed by msg.what, so it needs an entry for every code up to 6.
        Logger.info(TAG, "message : " + StateNames.STATE_NAMES[msg.what]);
        Context context = contextRef.get();
        // When the context has been collected, the message is dropped and no further step is
        // posted, so the chain ends without telling the service.
        if (context == null) {
            return;
        }
        switch (msg.what) {
            case 1:
                checkIp(context);
                break;
            case 2:
                finishStep(2, checkGateway(), 3);
                break;
            case 3:
                finishStep(3, checkDns(context), 4);
                break;
            case 4:
                finishStep(4, checkHost(context), 5);
                break;
            case 5:
                // Passing -1 ends the local chain; step 6 only runs when the service posts it back
                // after message 8.
                finishStep(5, checkSignal(context), -1);
                sendToService(8, 0, 0);
                break;
            case 6:
                // Here arg2 is the device count, not a result code, and it is not stored in
                // results.
                sendToService(37, 6, countDevices());
                break;
        }
    }

    private void finishStep(int step, int result, int next) {
        // The result is stored before it is reported and before the next step is posted, so
        // evaluate and getResultText already see it when the service reacts.
        results[step] = result;
        sendToService(37, step, result);
        if (next > 0) {
            sendEmptyMessage(next);
        }
    }

    private void checkIp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Failing to find an IPv4 address sends 40 and posts no step 2, so no result for the IP
        // step ever reaches the service.
        LinkProperties lp = ConnectivityManagerReflect.getLinkProperties(ConnectivityManager.TYPE_WIFI, cm);
        if (IpUtils.getLocalAddress(lp) == null) {
            Logger.error(TAG, "No address on the Wi-Fi link");
            sendToService(40, 0, 0);
            return;
        }
        // The gateway may be null here, and step 2 then rates abnormal without probing.
        gatewayAddress = IpUtils.getGatewayAddress(lp);
        sendEmptyMessage(2);
    }

    private int checkGateway() {
        if (gatewayAddress == null) {
            return ABNORMAL;
        }
        // The measured time includes the whole isReachable call, up to the 3 s timeout.
        long start = System.currentTimeMillis();
        try {
            if (!gatewayAddress.isReachable(REACH_TIMEOUT_MS)) {
                return ABNORMAL;
            }
        } catch (Exception e) {
            Logger.error(TAG, "checkGateway Exception : " + e.toString());
            return ABNORMAL;
        }
        return rate("diagn_gateway_latency", System.currentTimeMillis() - start, GATEWAY_HIGH_MS);
    }

    private int checkDns(Context context) {
        long start = System.currentTimeMillis();
        try {
            // Only whether the lookup succeeds and how long it takes matter; the addresses are
            // discarded.
            InetAddress.getAllByName(Uri.parse(context.getString(R.string.na_server_url)).getHost());
        } catch (Exception e) {
            Logger.error(TAG, "checkDns Exception : " + e.toString());
            return ABNORMAL;
        }
        return rate("diagn_dns_latency", System.currentTimeMillis() - start, DNS_HIGH_MS);
    }

    private int checkHost(Context context) {
        long time = IpUtils.measureUrlTime(context.getString(R.string.na_server_url));
        // measureUrlTime returns 0 on any failure, so 0 or less means abnormal and nothing is
        // recorded for the host.
        return time <= 0 ? ABNORMAL : rate("diagn_host_latency", time, HOST_HIGH_MS);
    }

    private int rate(String key, long time, long high) {
        // Records the figure even when it rates high; for example, a 1500 ms DNS lookup is stored
        // and rates 3, since 1500 > 1000.
        extraInfo.put(key, String.valueOf(time));
        return time > high ? LATENCY_HIGH : NORMAL;
    }

    private int checkSignal(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();
        extraInfo.put("diagn_rssi", String.valueOf(rssi));
        return rateSignal(rssi);
    }

    /**
     * Static and package-visible so the rating can be used without a worker; for example, -85
     * gives SIGNAL_BAD.
     */
    static int rateSignal(int rssi) {
        if (rssi >= RSSI_GOOD) {
            return SIGNAL_GOOD;
        }
        return rssi >= RSSI_ORDINARY ? SIGNAL_ORDINARY : SIGNAL_BAD;
    }

    /**
     * The devices on the Wi-Fi network, this one included and the router left out.
     */
    private int countDevices() {
        ArpCaches arpCaches = new ArpCaches();
        // A failed neighbour ping gives 0 devices rather than an error.
        if (!arpCaches.pingNeighbors(contextRef)) {
            return 0;
        }
        List<ArpCacheEntry> devices = arpCaches.getArpCachesList(arpCaches.getArpCachesMap());
        return devices == null ? 0 : devices.size();
    }

    /**
     * The 0-100 score: each finding takes its share off 100.
     */
    public int evaluate(int load) {
        // For example, gateway latency high (10), DNS abnormal (30), host normal, signal ordinary
        // (10) and a load of 12 (10) give 100 - 60 = 40. Steps not yet run leave 0 in results,
        // which matches no penalty.
        int score = 100 - penalty(results[2], 40, 10) - penalty(results[3], 30, 10)
                - penalty(results[4], 30, 10);
        if (results[5] == SIGNAL_BAD) {
            score -= 20;
        } else if (results[5] == SIGNAL_ORDINARY) {
            score -= 10;
        }
        if (load > LOAD_HIGH) {
            score -= 10;
        }
        // The worst case, 100 - 40 - 30 - 30 - 20 - 10, is -30, so the score is clamped to 0.
        return Math.max(0, score);
    }

    private static int penalty(int result, int abnormal, int latencyHigh) {
        return result == ABNORMAL ? abnormal : result == LATENCY_HIGH ? latencyHigh : 0;
    }

    /**
     * The tip for the worst finding.
     */
    public String getResultText() {
        Context context = contextRef.get();
        int tip;
        // Priority is an abnormal gateway, then DNS, then host, then a weak signal, then any high
        // latency. For example, DNS latency high with an ordinary signal gives the signal tip.
        if (results[2] == ABNORMAL) {
            tip = R.string.na_diagn_tip_gateway;
        } else if (results[3] == ABNORMAL) {
            tip = R.string.na_diagn_tip_dns;
        } else if (results[4] == ABNORMAL) {
            tip = R.string.na_diagn_tip_host;
        } else if (results[5] == SIGNAL_BAD || results[5] == SIGNAL_ORDINARY) {
            tip = R.string.na_diagn_tip_signal;
        } else if (results[2] == LATENCY_HIGH || results[3] == LATENCY_HIGH || results[4] == LATENCY_HIGH) {
            tip = R.string.na_diagn_tip_latency;
        } else {
            tip = R.string.na_diagn_tip_good;
        }
        return context == null ? "" : context.getString(tip);
    }

    /**
     * The figures measured: latencies in ms and the RSSI.
     */
    public Map<String, String> getExtraInfo() {
        // Returns the field itself, so later steps keep changing the map the caller holds.
        return extraInfo;
    }

    private void sendToService(int what, int arg1, int arg2) {
        // The service handler is held weakly; once it is gone, results are dropped with only a
        // log.
        Handler serviceHandler = serviceHandlerRef.get();
        if (serviceHandler != null) {
            serviceHandler.sendMessage(serviceHandler.obtainMessage(what, arg1, arg2));
        } else {
            Logger.error(TAG, "Illegal state: service handler has already quit!");
        }
    }
}
