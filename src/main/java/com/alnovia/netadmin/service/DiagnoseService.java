/*
 * Runs a step-by-step diagnosis of the connected Wi-Fi network and reports progress to one
 * NetworkCallback. A client binds, gets the service through DiagnoseBinder, sets a callback and
 * calls startDiagnose. That call reads the Wi-Fi info, builds the item list and starts a
 * DiagnoseWorker on a fresh HandlerThread. The worker posts messages back to DiagnoseHandler on
 * the main looper, which advances item statuses through updateItem and, after state 6, calls
 * pushResults to evaluate and record the run. A connectivity receiver forwards Wi-Fi connect and
 * disconnect to the callback as codes 39 and 40.
 */
package com.alnovia.netadmin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alnovia.netadmin.R;
import com.alnovia.netadmin.common.StateNames;
import com.alnovia.netadmin.common.stats.UsageStatsHelper;
import com.alnovia.netadmin.callback.NetworkCallback;
import com.alnovia.netadmin.util.NetAdminLog;
import com.alnovia.netadmin.diagnose.DiagnoseInfo;
import com.alnovia.netadmin.diagnose.DiagnoseWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagnoseService extends Service {
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Single client callback. Every use checks it for null, and onDestroy clears it so that late
     * handler messages are dropped.
     */
    private NetworkCallback callback;
    private DiagnoseNetworkReceiver networkReceiver;
    private DiagnoseHandler handler;
    /**
     * Worker for the current run. startDiagnose replaces it on each run, and its looper is quit
     * before replacement and in cancelPending.
     */
    private DiagnoseWorker worker;
    private Context appContext;

    /**
     * Holds one entry per string in R.array.na_diagn_item. Status -1 means not reached yet and 0
     * marks the item being checked; updateItem later writes the worker's result over it.
     */
    private List<DiagnoseInfo> diagnoseItems;
    /**
     * Collects values during one run: the router MAC, the router load, the worker's extra info and
     * the final mark. pushResults passes it to UsageStatsHelper.recordEventMap at the end, and
     * startDiagnose recreates it for each run.
     */
    private Map<String, String> statusMap;

    @Override
    public void onCreate() {
        NetAdminLog.debug("DiagnoseService", "onCreate");
        super.onCreate();
        // The managers and the handler must exist before the receiver is registered, because the
        // receiver reads connectivityManager.
        initServices();
        registerNetworkReceiver();
    }

    public class DiagnoseBinder extends Binder {
        public DiagnoseService getService() {
            return DiagnoseService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder. The client reaches this instance through getService and
        // calls setCallback and startDiagnose on it directly.
        return new DiagnoseBinder();
    }

    private void initServices() {
        appContext = getApplicationContext();
        // The handler is created on the thread running onCreate, which is the main thread, so
        // worker messages are handled there.
        handler = new DiagnoseHandler(this);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setCallback(NetworkCallback newCallback) {
        callback = newCallback;
    }

    public void startDiagnose() {
        NetAdminLog.debug("DiagnoseService", "start Diagnose ...");
        // When Wi-Fi is not connected, the callback gets code 40 and no worker starts; this is the
        // same code the receiver sends on disconnect. With no callback set, the check is skipped
        // and a full run starts.
        if (!isWifiConnected() && callback != null) {
            NetAdminLog.debug("DiagnoseService", "Wifi is disConnected");
            callback.onProgress(40, 0);
        } else {
            // Reset for each run, before readWifiInfo writes the MAC into it.
            statusMap = new HashMap<>();
            readWifiInfo();
            initItems();
            // Removes queued messages from an earlier run and quits its worker looper, so stale
            // results cannot advance the new item list.
            cancelPending();
            if (worker != null)
                worker.getLooper().quit();
            HandlerThread thread = new HandlerThread("Diagnose");
            thread.start();
            // The worker receives the handler and the application context only through weak
            // references.
            worker = new DiagnoseWorker(
                    thread.getLooper(),
                    new WeakReference<>(handler),
                    new WeakReference<>(getApplicationContext()));
            worker.start();
        }
    }

    /**
     * is the current wifi connected to the wifi AP
     * @return true if connected, otherwise false.
     */
    private boolean isWifiConnected() {
        // Compares the detailed state of the TYPE_WIFI network to CONNECTED. Any intermediate
        // state, such as authenticating or obtaining an address, counts as not connected.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState()
                == NetworkInfo.DetailedState.CONNECTED;
    }

    /**
     * get wifi connection info, then pass the ssid to the callback,
     * and save the mac to Map {@link #statusMap}
     */
    private void readWifiInfo() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String ssid = connectionInfo.getSSID();
        String mac = connectionInfo.getBSSID();
        NetAdminLog.info("DiagnoseService", "ssid : " + ssid + " , mac : " + mac);
        // getSSID returns the name wrapped in double quotes, so the first and last characters are
        // dropped; for example "Home" in quotes becomes Home. The length check keeps substring in
        // range. Android reports a missing name as <unknown ssid>, which becomes unknown ssid
        // after stripping; in that case neither the callback nor the MAC map entry is written.
        if (!TextUtils.isEmpty(ssid) && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
            if (!ssid.equals("unknown ssid")) {
                if (callback != null)
                    callback.onMessage(ssid);
                statusMap.put("diagn_router_mac_address", mac);
            }
        }
    }

    /**
     * initialize the check items and their status
     * creates the DiagnoseInfo items, which save the name and status.
     * the status value is set via {@link #updateItem(int, int)}
     */
    private void initItems() {
        // The array must hold at least five entries, because the first item is set after the loop
        // and updateItem addresses indexes 0 to 4.
        final String[] items = getResources().getStringArray(R.array.na_diagn_item);
        diagnoseItems = new ArrayList<>();
        for (String item : items) {
            DiagnoseInfo info = new DiagnoseInfo();
            // A trailing colon is removed from each name, so "Router:" becomes "Router".
            if (!TextUtils.isEmpty(item) && item.endsWith(":"))
                item = item.substring(0, item.length() - 1);
            info.setName(item);
            info.setStatus(-1);
            diagnoseItems.add(info);
        }
        // overwrite the status of the first item from -1 to 0
        diagnoseItems.get(0).setStatus(0);
        NetAdminLog.info("DiagnoseService", "DiagnoseInfos : " + diagnoseItems.toString());
        // pass the items to the callback
        if (callback != null)
            callback.onItemsLoaded(diagnoseItems);
    }

    /**
     * update diagnose item status
     * When the current item is to be in check status, set the previous item status to its value
     * @param state     current running state
     * @param result    current running state's result
     */
    private void updateItem(int state, int result) {
        // Each state from 2 to 5 closes the previous item with the worker's result and marks the
        // next item as in progress (0). For example, state 3 with result 1 sets item 1 to 1 and
        // item 2 to 0. State 6 carries a numeric load instead: item 4 gets status 7 plus that
        // number, which is also stored as diagn_router_load for pushResults. Other states change
        // no item but still reach the callback.
        switch (state) {
            case 2:
                diagnoseItems.get(0).setStatus(result);
                diagnoseItems.get(1).setStatus(0);
                break;
            case 3:
                diagnoseItems.get(1).setStatus(result);
                diagnoseItems.get(2).setStatus(0);
                break;
            case 4:
                diagnoseItems.get(2).setStatus(result);
                diagnoseItems.get(3).setStatus(0);
                break;
            case 5:
                diagnoseItems.get(3).setStatus(result);
                diagnoseItems.get(4).setStatus(0);
                break;
            case 6:
                diagnoseItems.get(4).setStatus(7);
                diagnoseItems.get(4).setNum(result);
                statusMap.put("diagn_router_load", String.valueOf(result));
                break;
        }
        if (callback != null)
            callback.onProgress(state, result);
    }

    /**
     * called when all the check items completed
     */
    private void pushResults() {
        // Runs only after state 6, and needs the worker that produced the results.
        if (callback != null && worker != null) {
            int load = 0;
            // The load that updateItem stored for state 6 is parsed only if it is all digits;
            // otherwise the evaluation uses 0.
            String loadText = statusMap.get("diagn_router_load");
            if (!TextUtils.isEmpty(loadText) && loadText.matches("[\\d]+"))
                load = Integer.valueOf(loadText);
            int evaluateResult = worker.evaluate(load);
            String result = worker.getResultText();
            Map<String, String> map = worker.getExtraInfo();
            statusMap.putAll(map);
            // If the third item ended with status 2, the client receives 0 as the score instead of
            // the evaluation. statusMap still records the evaluated mark.
            if (diagnoseItems.get(2).getStatus() == 2) {
                callback.onResultReady("0", result, diagnoseItems);
            } else {
                callback.onResultReady(String.valueOf(evaluateResult), result, diagnoseItems);
            }
            statusMap.put("check_marks", String.valueOf(evaluateResult));
            // Everything gathered in this run, including the worker's extra info, is recorded as
            // one net_depth_check event.
            UsageStatsHelper.recordEventMap(appContext, "net_depth_check", statusMap);
            NetAdminLog.debug("DiagnoseService", "mStatusMap : " + statusMap.toString());
        }
    }

    /**
     * remove all pending messages and stop the worker thread
     */
    public void cancelPending() {
        NetAdminLog.debug("DiagnoseService", "removeCallbacksAndMessages");
        // Passing null removes every queued callback and message.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (worker != null) {
            worker.removeCallbacksAndMessages(null);
            // Quitting the looper ends the worker's HandlerThread; startDiagnose builds a new one
            // for the next run.
            worker.getLooper().quit();
        }
    }

    @Override
    public void onDestroy() {
        NetAdminLog.debug("DiagnoseService", "onDestroy");
        // Cleared first so that handleMessage ignores any message still delivered during teardown.
        callback = null;
        cancelPending();
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    /**
     * Static and holding only a weak service reference, so queued messages do not keep a destroyed
     * service reachable.
     */
    public static class DiagnoseHandler extends Handler {
        WeakReference<DiagnoseService> serviceRef;

        DiagnoseHandler(DiagnoseService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DiagnoseService service = serviceRef.get();
            // Messages are dropped when the service is gone, has no callback, or has not yet built
            // the items in a run.
            if (service == null || service.callback == null || service.diagnoseItems == null)
                return;
            NetAdminLog.info("DiagnoseService", "message: " + msg.what + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);
            switch (msg.what) {
                // Message 37 carries the worker's state in arg1 and its result in arg2; arg1 also
                // indexes StateNames.STATE_NAMES. State 6 is the last one and triggers the final
                // report.
                case 37:
                    NetAdminLog.info("DiagnoseService", "MSG_UPDATE : " + StateNames.STATE_NAMES[msg.arg1]);
                    service.updateItem(msg.arg1, msg.arg2);
                    if (msg.arg1 == 6)
                        // call back immediately when the last state is complete
                        service.pushResults();
                    break;
                case 40:
                // Codes 39 and 40 are forwarded to the client unchanged, with result 0.
                case 39:
                    if (service.callback != null)
                        service.callback.onProgress(msg.what, 0);
                    break;
                case 8:
                    // Message 8 is answered by sending message 6 back to the current worker.
                    service.worker.sendEmptyMessage(6);
                    break;
            }
        }
    }

    private void registerNetworkReceiver() {
        networkReceiver = new DiagnoseNetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // service's lifetime.
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    /**
     * WiFi connectivity change receiver
     */
    class DiagnoseNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Wi-Fi changes are forwarded: DISCONNECTED becomes code 40 and CONNECTED becomes
            // code 39, and other states are ignored. The state is read from connectivityManager,
            // not from the broadcast's extras.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (ConnectivityManager.TYPE_WIFI == type) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(type);
                    NetworkInfo.State state = info.getState();
                    NetAdminLog.debug("DiagnoseService", "NetworkInfo.State : " + state);
                    if (callback != null) {
                        if (state == NetworkInfo.State.DISCONNECTED)
                            callback.onProgress(40, 0);
                        else if (state == NetworkInfo.State.CONNECTED)
                            callback.onProgress(39, 0);
                    }
                }
            }
        }
    }
}
